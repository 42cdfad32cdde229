/*
 * Sends one command POST to the cdn url. It builds a JSON body of session, device and push url,
 * then runs the request on a new thread. The listener's onStart fires on the caller's thread
 * before anything else happens. onFinish comes later from the request callback, on success and on
 * error alike.
 */
package app.livestream.net.cmd.sender;

import app.livestream.capture.net.HttpRequest;
import app.livestream.capture.net.HttpRequestTask;
import app.livestream.net.cmd.GslbCmdListener;

import com.netease.LSMediaCapture.lsLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GslbCmdSender {

    /**
     * Posts the session to the server's command URL off the caller's thread. The listener, which
     * may be null, hears onStart before the post and onFinish after it, whatever its outcome.
     */
    public static void sendGslbCmd(String cdnUrl, String sessionId, String deviceId, String pushUrl, final GslbCmdListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        // A null argument makes org.json leave that key out, so the body may lack a field rather
        // than hold a null.
        JSONObject body = new JSONObject();
        try {
            body.put("sessionId", sessionId);
            body.put("deviceId", deviceId);
            body.put("pushUrl", pushUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest request = new HttpRequest("POST", cdnUrl, body.toString(), new HttpRequest.Callback() {
            @Override
            public void onSuccess(String result) {
                lsLogUtil.instance().i("GslbCmdSender", "gslb cmd result: " + result);
                finish();
            }

            @Override
            public void onError(String error) {
                lsLogUtil.instance().e("GslbCmdSender", "gslb cmd error: " + error);
                finish();
            }

            // Both callbacks end here, so a listener gets the same onFinish whether the post
            // worked or failed.
            private void finish() {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
        // Every call starts its own thread, and nothing limits how many sends run at once.
        new Thread(new HttpRequestTask(request), "GslbCmdThread").start();
    }
}
