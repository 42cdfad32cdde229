/*
 * Holds the log upload target, which is ApiUrls.LOG_UPLOAD_URL.
 */
package app.livestream.upload.net;

import app.livestream.capture.net.ApiUrls;

public class LogConfig {
    public static final String uploadUrl = ApiUrls.LOG_UPLOAD_URL;
}
