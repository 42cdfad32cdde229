/*
 * Holds a multipart request's url and two name-to-value maps, stored as given without copying. It
 * renders the text fields as form-data parts.
 */
package app.livestream.upload.net;

import java.util.Map;

/**
 * The text fields and files of one multipart log upload.
 */
public class HttpPostData {
    public final String url;
    public final Map<String, String> params;
    public final Map<String, String> files;

    public HttpPostData(String url, Map<String, String> params, Map<String, String> files) {
        this.url = url;
        this.params = params;
        this.files = files;
    }

    /**
     * Acts as the guard for buildText, which iterates params without checking for null.
     */
    public boolean hasText() {
        return params != null && !params.isEmpty();
    }

    /** One form-data part per field, each opened by the boundary lsLogUtil declares. */
    public String buildText() {
        StringBuilder text = new StringBuilder();
        // Parts follow the map's iteration order. Each part is a boundary line, a disposition
        // header, a blank line and the value, and each of these ends with CRLF.
        for (Map.Entry<String, String> param : params.entrySet()) {
            text.append("-----------------------------7df2ad12508cc\r\n");
            text.append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"\r\n");
            text.append("\r\n");
            text.append(param.getValue()).append("\r\n");
        }
        return text.toString();
    }
}
