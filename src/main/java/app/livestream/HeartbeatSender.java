/*
 * Sends one heartbeat: a JSON POST of the push URL, the SDK version tagged "-android" and a 0/1
 * security flag to ApiUrls.HEARTBEAT_URL. A 200 response body is handed to ResponseHandler
 * together with sessionId, token and pushUrl. The outcome goes to listener as message 34 on
 * success or 35 on any failure. firstSend limits the info logs to the first send and to the first
 * success after a failure, because every failure sets it back to true. listener, pushUrl,
 * sessionId and token must be set before the call.
 */
package app.livestream;

import app.livestream.capture.net.ApiUrls;
import app.livestream.capture.response.ResponseHandler;

import android.net.Uri;
import android.text.TextUtils;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HeartbeatSender {
    public MediaCaptureImpl listener;
    public boolean firstSend = true;
    public String pushUrl;
    public String sessionId;
    public String token;

    /**
     * Blocks on network I/O for up to 30 s to connect and 30 s per read, so on Android it has to
     * run off the main thread.
     */
    public void sendHeartbeat(boolean isSafeSecured) {
        String mUrl = "";
        HttpURLConnection con = null;
        try {
            mUrl = ApiUrls.HEARTBEAT_URL;
            if (firstSend) {
                lsLogUtil.instance().i("lsHeartbeatLog", "start send heartbeat log url: " + mUrl);
            }
            URL url = new URL(mUrl);
            JSONObject params = new JSONObject();
            params.put("push_url", pushUrl);
            params.put("sdkVersion", lsMediaCapture.SDK_VERSION + "-android");
            params.put("isSafeSecured", isSafeSecured ? 1 : 0);

            String postParams = params.toString().replace("\\/", "/");
            con = (HttpURLConnection) url.openConnection();
            //add request header
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type","application/json;charset=utf-8");
            try {
                Uri uri = Uri.parse(pushUrl);
                String pushDomain = uri.getHost();
                String src = uri.getQueryParameter("src");
                if (TextUtils.isEmpty(src)) {
                    con.setRequestProperty("domain", pushDomain);
                } else {
                    con.setRequestProperty("domain", src);
                }
            }catch (Exception e){
            }
            //Send post request
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            OutputStream os = con.getOutputStream();
            os.write(postParams.getBytes());
            os.close();
            // getResponseCode completes the request whose body was written above. Only exactly 200
            // counts as success, so other 2xx codes take the error branch.
            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                InputStream in = con.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                String result = outputStream.toString();
                outputStream.close();
                in.close();
                ResponseHandler.Holder.INSTANCE.handle(result, sessionId, token, pushUrl, null);
                if(firstSend) {
                    lsLogUtil.instance().i("lsHeartbeatLog", "send heartbeat log success： " + result);
                    firstSend = false;
                }
                listener.sendHandlerMessage(34, "Send Heartbeat Log Finished");
            } else {
                lsLogUtil.instance().e("lsHeartbeatLog", "send heartbeat log failed code: " + responseCode);
                listener.sendHandlerMessage(35, "Send Heartbeat Log Error");
                firstSend = true;
            }
        } catch (Exception e) {
            listener.sendHandlerMessage(35, "Send Heartbeat Log Error");
            firstSend = true;
            lsLogUtil.instance().e("lsHeartbeatLog", "send heartbeat log failed " + e);
        } finally {
            // Runs on every path, including after the catch, so the connection is released whether
            // or not the send worked.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
