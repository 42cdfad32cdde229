package app.livestream.capture.net;

/**
 * The server's URLs, all under one base address: the Java system property
 * {@code livestream.server}, read once, or this machine's port 8090 without it.
 */
public class ApiUrls {
    public static final String SERVER = System.getProperty("livestream.server", "http://127.0.0.1:8090").replaceAll("/+$", "");
    public static final String GSLB_URL = SERVER + "/gslb";
    public static final String GSLB_BACKUP_URL = SERVER + "/gslb-backup";
    public static final String HEARTBEAT_URL = SERVER + "/heartbeat";
    public static final String LOG_UPLOAD_URL = SERVER + "/log";
    public static final String STATS_URL = SERVER + "/stats";
    public static final String LOCATION_URL = SERVER + "/location";
}
