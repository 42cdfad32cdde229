/*
 * execute runs the whole exchange on the calling thread, so callers that must not block run it
 * through HttpRequestTask on a thread of their own. Extra headers go into the headers map before
 * execute. They are set after Content-Type, so a header with that name replaces the JSON type. The
 * connection is disconnected on every path.
 */
package app.livestream.capture.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request with a JSON body. A 200 reply goes to onSuccess with its body; any other
 * status or an exception goes to onError.
 */
public class HttpRequest {
    public interface Callback {
        void onSuccess(String result);

        void onError(String error);
    }

    public final String method;
    public final String url;
    public final String body;
    public final Callback callback;
    public final Map<String, String> headers = new HashMap<>();

    public HttpRequest(String method, String url, String body, Callback callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    public void execute() {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            // Connect and read each time out after 5 seconds; a timeout reaches onError as the
            // exception's text.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body sends nothing after the headers; otherwise the whole body is written as
            // UTF-8.
            if (body != null) {
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            int code = con.getResponseCode();
            // Only 200 counts as success; a 201 or 204 reaches onError as "http code 201" or "http
            // code 204".
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onError("http code " + code);
                return;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads to end of stream in 4 KB chunks before decoding, so multi-byte characters
            // split across chunks still decode whole.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            callback.onSuccess(out.toString("UTF-8"));
        } catch (Exception e) {
            callback.onError(e.toString());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
