/*
 * Sends lsLogUtil's SDK info with its current log file name and id when mUpload is on, adding the
 * push URL under "url" when it is not empty.
 */
package app.livestream;

import android.text.TextUtils;

import com.netease.LSMediaCapture.lsLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the current log file, naming the push URL really used, when log upload is on.
 */
public class LogUploader {
    public void upload(String pushUrl) {
        lsLogUtil log = lsLogUtil.instance();
        if (!log.mUpload) {
            return;
        }
        try {
            // Copied through its string form, so adding the URL leaves the shared object
            // unchanged.
            JSONObject sdkInfo = new JSONObject(log.jsonObject.toString());
            if (!TextUtils.isEmpty(pushUrl)) {
                sdkInfo.put("url", pushUrl);
            }
            log.sendSDKLog(sdkInfo, log.mCurrentFileName, log.mCurrentSqlId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
