/*
 * Plain mutable record with public fields; it holds no database logic itself.
 */
package app.livestream.upload.db;

/**
 * One row of upload_log: a log file waiting to be uploaded.
 */
public class UploadLog {
    public int id;
    public String sdkInfo;
    public String logPath;
    public int status;
    public String createTime;
}
