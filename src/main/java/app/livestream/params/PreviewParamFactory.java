/*
 * Turns a VideoQuality into capture settings, and reads the server's sdkParasRet into a CdnParam.
 * The two methods share no state.
 */
package app.livestream.params;

import com.netease.LSMediaCapture.lsMediaCapture.VideoPara;
import com.netease.LSMediaCapture.lsMediaCapture.VideoQuality;

import org.json.JSONObject;

public class PreviewParamFactory {

    /**
     * Width, height, fps and bitrate of each quality; SUPER_HIGH and HD1080P have one size.
     */
    public static VideoPara create(VideoQuality quality, boolean scale16x9) {
        VideoPara para = new VideoPara();
        // Every quality runs at 20 fps; only the size and the bitrate differ.
        para.setFps(20);
        switch (quality) {
            case MEDIUM:
                // MEDIUM keeps the height at 360 and widens for 16:9, giving 640x360, or 480x360
                // at 4:3.
                para.setWidth(scale16x9 ? 640 : 480);
                para.setHeight(360);
                // Bitrates are multiples of 1024, so 600 * 1024 gives 614400.
                para.setBitrate(600 * 1024);
                break;
            case HIGH:
                para.setWidth(scale16x9 ? 960 : 640);
                para.setHeight(scale16x9 ? 540 : 480);
                para.setBitrate(800 * 1024);
                break;
            case SUPER:
                para.setWidth(scale16x9 ? 1280 : 960);
                para.setHeight(720);
                para.setBitrate(1200 * 1024);
                break;
            case SUPER_HIGH:
                para.setWidth(1280);
                para.setHeight(720);
                para.setBitrate(1500 * 1024);
                break;
            case HD1080P:
            // Any quality not listed above falls through to 1920x1080 at 3000 * 1024.
            default:
                para.setWidth(1920);
                para.setHeight(1080);
                para.setBitrate(3000 * 1024);
                break;
        }
        return para;
    }

    /**
     * Reads the server's sdkParasRet; null when the server sent none.
     */
    public static CdnParam parse(JSONObject sdkParasRet) {
        if (sdkParasRet == null) {
            return null;
        }
        CdnParam param = new CdnParam();
        // A missing key takes these defaults: qosLevel 2, logLevel 0 and both flags false. optInt
        // also reads numeric strings and returns the default for any other type.
        param.qosLevel = sdkParasRet.optInt("qosLevel", 2);
        param.useSecureUrl = sdkParasRet.optBoolean("useSecureUrl", false);
        param.logLevel = sdkParasRet.optInt("logLevel", 0);
        param.speedTest = sdkParasRet.optBoolean("speedTest", false);
        param.cdnUrl = sdkParasRet.optString("cdnUrl", "");
        return param;
    }
}
