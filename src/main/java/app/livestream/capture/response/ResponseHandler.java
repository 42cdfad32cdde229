/*
 * Parses the reply as JSON and passes its sdkParasRet object to PreviewParamFactory.parse. A
 * non-empty cdnUrl is forwarded to GslbCmdSender together with the session id, token, push URL and
 * listener. Any exception, malformed JSON included, is logged and the reply dropped.
 */
package app.livestream.capture.response;

import app.livestream.net.cmd.GslbCmdListener;
import app.livestream.net.cmd.sender.GslbCmdSender;
import app.livestream.params.CdnParam;
import app.livestream.params.PreviewParamFactory;

import android.text.TextUtils;

import com.netease.LSMediaCapture.lsLogUtil;

import org.json.JSONObject;

/**
 * Reads a heartbeat reply: a command URL in its sdkParasRet is sent on as a server command.
 */
public class ResponseHandler {
    public static class Holder {
        /**
         * Created by class initialization the first time Holder is used, and shared by every
         * caller.
         */
        public static final ResponseHandler INSTANCE = new ResponseHandler();
    }

    public void handle(String response, String sessionId, String token, String pushUrl, GslbCmdListener listener) {
        try {
            CdnParam param = PreviewParamFactory.parse(new JSONObject(response).optJSONObject("sdkParasRet"));
            if (param != null && !TextUtils.isEmpty(param.cdnUrl)) {
                GslbCmdSender.sendGslbCmd(param.cdnUrl, sessionId, token, pushUrl, listener);
            }
        } catch (Exception e) {
            lsLogUtil.instance().e("ResponseHandler", "parse heartbeat response error: " + e);
        }
    }
}
