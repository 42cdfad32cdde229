/*
 * Keeps the SDK's diagnostic log and can upload it. One singleton decides by level which messages
 * reach the native log writer, and can also echo them to logcat. initLogFile must run first: it
 * sets the context, names a timestamped file under external storage and points the native writer
 * at it. It also uploads files queued in earlier sessions and starts pruning of files older than a
 * week. When uploading is on, each log file path is stored with a JSON parameter set in the SQLite
 * table upload_log. A row and its file are deleted only after a multipart POST returns HTTP 200.
 */
package com.netease.LSMediaCapture;

import app.livestream.upload.db.DbHelper;
import app.livestream.upload.db.UploadLog;
import app.livestream.upload.net.HttpPostData;
import app.livestream.upload.net.LogConfig;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;
import com.netease.vcloud.video.AbstractLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"ResultOfMethodCallIgnored", "ThrowablePrintedToSystemOut"})
public class lsLogUtil implements AbstractLog.VcloudLog {
    public static final String TAG = "NeteaseLiveStream";
    public static boolean debug = false;
    // Age limit in milliseconds for deleteOldLog: 7 × 24 × 3600 × 1000 = 604800000, so one week.
    public final long mExpiration = 604800000L;
    // Distinct bit values handed to the native layer by setNativeLogLevel; the order matches
    // LogLevel from ERROR to DETAIL.
    public int NATIVE_LOG_ERROR   =  1;
    public int NATIVE_LOG_WARNING =  2;
    public int NATIVE_LOG_INFO    =  4;
    public int NATIVE_LOG_DEBUG   =  8;
    public int NATIVE_LOG_DETAIL  = 16;

    public LogLevel mLogLevel = LogLevel.WARN;
    public boolean mUpload;
    public Context mContext;
    public String mCurrentFileName;
    // Id of this session's upload_log row, or -1 when no row is tracked; changeLogLevel and unInit
    // pass it to deleteSql or sendSDKLog.
    public int mCurrentSqlId = -1;
    public DbHelper mDbHelper;

    // Upload parameters for the current session; collectDeviceInfo, initLogFile and setPushUrl
    // fill it, and each key becomes a form field in sendSDKLog.
    public JSONObject jsonObject = new JSONObject();
    // This one pattern both names log files and parses their names back in deleteOldLog, so
    // changing it changes which files count as expired.
    public DateFormat formatter_file_name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);
    public DateFormat formatter_log = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    // Holder idiom: the JVM creates the instance lazily and only once, on the first call to
    // instance().
    private static class InstanceHolder {
        public static lsLogUtil instance = new lsLogUtil();
    }

    public static lsLogUtil instance() {
        return InstanceHolder.instance;
    }

    private lsLogUtil() {
    }

    // Stores the context used later by getDbHelper, so it must be called before any method that
    // touches the database. Names have one-second resolution, so two calls within the same second
    // map to the same file.
    public void initLogFile(Context context, lsLogUtil.LogLevel level, boolean upload) {
        if (null != level)
            mLogLevel = level;
        mUpload = upload;
        mContext = context;
        String fileNameFix = formatter_file_name.format(new Date());
        String logDirectory = Environment.getExternalStorageDirectory().getPath() + "/Netease/livelog/" + context.getPackageName().replace(".", "/") + "/";
        File dir = new File(logDirectory);
        if (!dir.exists()) dir.mkdirs();
        String fileName = "log_android_push_" + fileNameFix + ".log";
        mCurrentFileName = logDirectory + fileName;
        File logFile;
        try {
            logFile = new File(mCurrentFileName);
            // The native path and the device header are written only when the file is newly
            // created; an already existing file skips both.
            if (!logFile.exists() && logFile.createNewFile()) {
                //初始化 native 的日志路径,并写入设备信息
                setNativeLogLevel(mLogLevel,mCurrentFileName);
                lsMediaNative.writeLog(collectDeviceInfo(context));
            }
            // Sets a placeholder so the url is non-empty; unInit sends only when the url is
            // non-empty, so the log is uploaded even if setPushUrl is never called.
            jsonObject.put("url", "no_push_url");
        } catch (Throwable ig) {
            ig.printStackTrace();
        }
        // The queued-file lookup runs before deleteOldLog starts, so earlier sessions' files are
        // read from the table first. Deletion happens on another thread, so it can still race the
        // upload.
        upLoadPreLog();
        deleteOldLog(logDirectory);
    }

    // The level change is logged with w before it is applied. Turning upload on adds a row for the
    // current file; turning it off deletes the tracked row and clears mCurrentSqlId.
    public void changeLogLevel(lsLogUtil.LogLevel level, boolean upload) {
        if (null != level && level != mLogLevel) {
            w(TAG, "changeLogLevel from " + mLogLevel + " to " + level);
            mLogLevel = level;
            setNativeLogLevel(level,null);
        }
        if (upload != mUpload) {
            if (upload) {
                insertSql(jsonObject, mCurrentFileName);
            } else {
                deleteSql(mCurrentSqlId);
                mCurrentSqlId = -1;
            }
        }
        mUpload = upload;
    }

    // Each call while uploading adds one more row holding the updated JSON; insertSql's pruning
    // limits how many rows pile up.
    public void setPushUrl(String pushUrl) {
        try {
            jsonObject.put("url", pushUrl);
            if (mUpload)
                insertSql(jsonObject, mCurrentFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // With upload on, the final send and the database close run together on a background thread,
    // so the database stays open until the POST finishes. Otherwise the database is closed at
    // once.
    public void unInit() {
        if (mUpload) {
            new Thread("sendSDKLogThread") {
                @Override
                public void run() {
                    if (!"".equals(jsonObject.optString("url"))) {
                        sendSDKLog(jsonObject, mCurrentFileName, mCurrentSqlId);
                    }
                    if (mDbHelper != null) {
                        DbHelper dbHelper = mDbHelper;
                        SQLiteDatabase db = dbHelper.db;
                        if (db != null) {
                            db.close();
                            dbHelper.db = null;
                        }
                        mDbHelper = null;
                    }
                }
            }.start();
        } else {
            DbHelper dbHelper = mDbHelper;
            if (dbHelper != null) {
                SQLiteDatabase db = dbHelper.db;
                if (db != null) {
                    db.close();
                    dbHelper.db = null;
                }
                mDbHelper = null;
            }
        }
    }

    private void deleteOldLog(final String logDirectory) {
        new Thread() {
            public void run() {
                File dir = new File(logDirectory);
                if (!dir.exists() || !dir.isDirectory())
                    return;
                final long curTime = System.currentTimeMillis();
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        try {
                            String fileName = file.getName();
                            // 17 is the length of the prefix log_android_push_. For
                            // log_android_push_2020-01-01-10-00-00.log this leaves the timestamp
                            // text. Names that do not fit throw, and the catch logs them and moves
                            // on.
                            String dateTime = fileName.substring(17, fileName.indexOf(".log"));
                            if (curTime - formatter_file_name.parse(dateTime).getTime() > mExpiration) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            w(TAG, "deleteOldLog parse date failed", e);
                        }
                    }
                }
            }
        }.start();
    }

    // Maps the Java enum to the native bit value, with WARNING when no case matches. A non-null
    // path configures the native log file with the debug flag and that path. A null path only
    // changes the native level.
    private void setNativeLogLevel(LogLevel level,String logPath) {
        int nLevel = NATIVE_LOG_WARNING;
        switch (level) {
            case ERROR:
                nLevel = NATIVE_LOG_ERROR;
                break;
            case WARN:
                nLevel = NATIVE_LOG_WARNING;
                break;
            case INFO:
                nLevel = NATIVE_LOG_INFO;
                break;
            case DEBUG:
                nLevel = NATIVE_LOG_DEBUG;
                break;
            case DETAIL:
                nLevel = NATIVE_LOG_DETAIL;
                break;
            default:
                break;
        }
        if(logPath == null ) {
            lsMediaNative.changeLogLevel(nLevel);
        }else {
            lsMediaNative.SetLogLevel(debug, logPath);
        }
    }

    // The table is queried on the calling thread, and the rows are uploaded on a background thread
    // in newest-first order. A row whose file no longer exists is deleted without a request. A
    // failure on one row is caught so the rest are still tried.
    private void upLoadPreLog() {
        final List<UploadLog> logs = selectSql();
        new Thread("sendSDKLogThread") {
            @Override
            public void run() {
                try {
                    for (UploadLog log : logs) {
                        try {
                            JSONObject sdkInfo = new JSONObject(log.sdkInfo);
                            File file = new File(log.logPath);
                            if (file.exists()) {
                                sendSDKLog(sdkInfo, log.logPath, log.id);
                            } else {
                                deleteSql(log.id);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // Opens the database lazily with mContext, so initLogFile must already have run. unInit resets
    // the helper to null, and a later call opens a fresh one.
    private DbHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DbHelper();
            mDbHelper.open(mContext);
        }
        return mDbHelper;
    }

    // Reads columns by position: id, sdkInfo, log path, status, createTime, which assumes the
    // table's column order. Returns null when the database is missing; after a query error it
    // returns whatever rows were read so far.
    private List<UploadLog> selectSql() {
        SQLiteDatabase db = getDbHelper().db;
        if (db != null) {
            List<UploadLog> logs = null;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM upload_log ORDER BY id DESC", null);
                logs = new ArrayList<>();
                while (cursor.moveToNext()) {
                    UploadLog log = new UploadLog();
                    log.id = cursor.getInt(0);
                    log.sdkInfo = cursor.getString(1);
                    log.logPath = cursor.getString(2);
                    log.status = cursor.getInt(3);
                    log.createTime = cursor.getString(4);
                    logs.add(log);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return logs;
        } else {
            return null;
        }
    }

    // last_insert_rowid is tracked per connection, so this gives the id of the row insertSql just
    // added. It returns -1 when the database is missing or the query fails.
    private int getLastSqlId() {
        DbHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.db;
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT last_insert_rowid()", null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return -1;
    }

    private void insertSql(JSONObject sdkInfo, String logPath) {
        String sdkInfoStr = sdkInfo.toString();
        int status = 0;
        String createTime = sdkInfo.optString("create_time");

        DbHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.db;
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT id FROM upload_log ORDER BY id DESC", null);
                // drop older records, keeping only the newest ones
                if (cursor.getCount() > 4) {
                    cursor.moveToPosition(3);
                    int id = cursor.getInt(0);
                    dbHelper.db.delete("upload_log", "id < ?", new String[]{String.valueOf(id)});
                }
                // The log path goes into the sdkLog column; the status is always 0 on insert.
                dbHelper.db.execSQL("INSERT INTO upload_log(sdkInfo,sdkLog,status,createTime) VALUES(?,?,?,?)",
                        new Object[]{sdkInfoStr, logPath, status, createTime});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // This runs even when the database is missing, in which case mCurrentSqlId becomes -1.
        mCurrentSqlId = getLastSqlId();
    }

    private void deleteSql(int id) {
        DbHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.db;
        if (db != null) {
            db.delete("upload_log", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    // Turns every top-level JSON value into a string form field, and adds the single file under
    // the field name sdkLog. The request runs synchronously on the calling thread. Only on HTTP
    // 200 is the local file deleted and the row removed; any other outcome keeps both, so
    // upLoadPreLog retries at the next initLogFile.
    public void sendSDKLog(final JSONObject sdkInfo, final String sdkLog, final int logSqlId) {
        String url = LogConfig.uploadUrl;
        Map<String, String> params = new HashMap<>();
        Iterator<String> it = sdkInfo.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = sdkInfo.opt(key).toString();
            params.put(key, value);
        }

        Map<String, String> files = new HashMap<>();
        files.put("sdkLog", sdkLog);

        boolean send = false;
        HttpPostData mHttpPostData = new HttpPostData(url, params, files);
        boolean hasText = mHttpPostData.hasText();
        boolean hasFiles = mHttpPostData.files.size() > 0;
        if (hasText || hasFiles) {
            instance().i("HttpPostData", "upload sdk log");
            HttpURLConnection urlCon = null;
            BufferedReader reader = null;
            try {
                URL mURL = new URL(mHttpPostData.url);
                urlCon = (HttpURLConnection) mURL.openConnection();
                urlCon.setDoOutput(true);
                urlCon.setDoInput(true);
                urlCon.setUseCaches(false);
                // Timeouts of 3 s to connect and 4 s to read keep a stalled server from holding
                // the upload thread for long.
                urlCon.setConnectTimeout(3000);
                urlCon.setReadTimeout(4000);
                urlCon.setRequestMethod("POST");
                urlCon.setRequestProperty("Charset", "utf-8");
                urlCon.setRequestProperty("connection", "Keep-Alive");
                // The boundary declared here has to match the separator lines written into the
                // body below, or the server cannot split the parts.
                urlCon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "---------------------------7df2ad12508cc");

                DataOutputStream dos = new DataOutputStream(urlCon.getOutputStream());
                if (hasText) {
                    String text = mHttpPostData.buildText();
                    dos.write(text.getBytes());
                }
                if (hasFiles) {
                    for (String fileName : mHttpPostData.files.keySet()) {
                        StringBuffer strBuf = new StringBuffer("");

                        String path = mHttpPostData.files.get(fileName);
                        // Only the last path segment is sent as the file name, for example
                        // log_x.log from /a/b/log_x.log.
                        String uploadFileName = path.substring(path.lastIndexOf("/") + 1);
                        lsLogUtil.instance().i("HttpPostData", "uploadLog fileName: " + uploadFileName);
                        strBuf.append("-----------------------------7df2ad12508cc\r\n");
                        strBuf.append("Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + uploadFileName + "\"" + "\r\n");
                        strBuf.append("Content-Type:application/octet-stream;charset=utf-8\r\n");
                        strBuf.append("\r\n");
                        dos.write(strBuf.toString().getBytes());

                        FileInputStream fis = new FileInputStream(new File(path));
                        // Copies the file in 10000-byte chunks, so a large log is never loaded
                        // into memory all at once.
                        byte[] buffer = new byte[10000];
                        int len;
                        try {
                            while ((len = fis.read(buffer)) != -1) {
                                dos.write(buffer, 0, len);
                            }
                        } finally {
                            fis.close();
                        }

                        dos.write("\r\n".getBytes());
                    }
                }
                // Closing boundary with the trailing -- ends the multipart body; the request is
                // sent in full only after flush and close.
                dos.write("-----------------------------7df2ad12508cc--\r\n".getBytes());
                dos.flush();
                dos.close();

                int code = urlCon.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    urlCon.disconnect();
                    // Returning here skips the deletion block below, so a rejected upload leaves
                    // its file and row in place; the finally block still runs.
                    return;
                }
                reader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
                String line;
                String result = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                send = true;
                lsLogUtil.instance().i("HttpPostData", "uploadLog result: " + result);
            } catch (Exception e) {
                e.printStackTrace();
                instance().e("HttpPostData", "--------上传文件错误--------", e);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (urlCon != null) {
                        urlCon.disconnect();
                    }
                } catch (Exception ig) {
                    ig.printStackTrace();
                }
            }
        }
        if (send) {
            File logFile = new File(sdkLog);
            if (logFile.exists()) {
                boolean isSuccess = logFile.delete();
                InstanceHolder.instance.i(TAG, "delete log file: " + isSuccess +"  " + sdkLog);
            }
            // -1 means no row is tracked, so only the file is removed.
            if (logSqlId != -1) {
                deleteSql(logSqlId);
            }
        }

    }

    // Builds the plain-text header written at the top of the log file, and puts matching fields in
    // jsonObject for the upload. isp is left out of the JSON when it is null or the text null. The
    // JSON sdk_version gets an -and suffix that the text line lacks. Any exception stops the
    // collection and returns the text gathered so far.
    private String collectDeviceInfo(Context context) {
        StringBuilder logInfo = new StringBuilder();
        try {
            jsonObject.put("type", 0);
            jsonObject.put("platform", 0);
            AndroidDeviceUtil deviceUtil = new AndroidDeviceUtil(context);
            String create_time = formatter_log.format(new Date());
            logInfo.append("create_time" + " = " + create_time + "\n");
            jsonObject.put("create_time", System.currentTimeMillis());
            logInfo.append("vendor = " + Build.MANUFACTURER + "\n");
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            logInfo.append("model = " + Build.MODEL + "\n");
            logInfo.append("cpuABI = " + Build.CPU_ABI + "\n");
            logInfo.append("osVersion = " + Build.VERSION.RELEASE + "\n");
            String device_id = deviceUtil.getDeviceID();
            logInfo.append("device_id = " + device_id + "\n");
            jsonObject.put("device_id", device_id);
            String network_name = deviceUtil.getNetWorkType();
            logInfo.append("network = " + network_name + "\n");
            jsonObject.put("network", network_name);
            String isp = deviceUtil.getOperators();
            logInfo.append("isp = " + isp + "\n");
            if (isp != null && !"null".equals(isp)) {
                jsonObject.put("isp", isp);
            }
            logInfo.append("sdk_version = " + lsMediaCapture.SDK_VERSION + "\n");
            jsonObject.put("sdk_version", lsMediaCapture.SDK_VERSION + "-and");
            logInfo.append("\r\n");
        } catch (Exception e) {
        }

        return logInfo.toString();
    }

    // Declaration order matters: each logging method compares ordinals, and a message passes when
    // mLogLevel's ordinal is at or above its own. With the default WARN (ordinal 1), only w and e
    // reach the file.
    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG, DETAIL,
    }

    @Override
    public void v(String moudle, String msg) {
        if (mLogLevel.ordinal() >= LogLevel.DETAIL.ordinal()) {
            printLog(msg, "detail", null, moudle);
        }
        if (lsLogUtil.debug) {
            Log.v(TAG + "_" + moudle, msg);
        }
    }

    @Override
    public void i(String moudle, String msg, boolean block) {
        if (mLogLevel.ordinal() >= LogLevel.INFO.ordinal()) {
            printLog("------------ " + msg + " ------------", "info", null, moudle);
        }
        if (block) {
            Log.i(TAG + "_" + moudle, "------------ " + msg + " ------------");
        }
    }

    @Override
    public void i(String moudle, String msg) {
        if (mLogLevel.ordinal() >= LogLevel.INFO.ordinal()) {
            printLog(msg, "info", null, moudle);
        }
        if (lsLogUtil.debug) {
            Log.i(TAG + "_" + moudle, msg);
        }
    }

    @Override
    public void d(String moudle, String msg) {
        if (mLogLevel.ordinal() >= LogLevel.DEBUG.ordinal()) {
            printLog(msg, "debug", null, moudle);
        }
        if (lsLogUtil.debug) {
            Log.d(TAG + "_" + moudle, msg);
        }
    }

    @Override
    public void w(String moudle, String msg) {
        if (mLogLevel.ordinal() >= LogLevel.WARN.ordinal()) {
            printLog(msg, "warning", null, moudle);
        }
        if (lsLogUtil.debug) {
            Log.w(TAG + "_" + moudle, msg);
        }

    }

    @Override
    public void w(String moudle, String msg, Throwable tr) {
        if (mLogLevel.ordinal() >= LogLevel.WARN.ordinal()) {
            printLog(msg, "warning", tr, moudle);
        }
        if (lsLogUtil.debug) {
            Log.e(TAG + "_" + moudle, msg, tr);
        }

    }

    @Override
    public void e(String moudle, String msg) {
        if (mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
            printLog(msg, "error", null, moudle);
        }
        if (lsLogUtil.debug) {
            Log.e(TAG + "_" + moudle, msg);
        }
    }

    @Override
    public void e(String moudle, String msg, boolean block) {
        if (mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
            printLog(msg, "error", null, moudle);
        }
        if (block) {
            Log.e(TAG + "_" + moudle, msg);
        }
    }

    @Override
    public void e(String moudle, String msg, Throwable tr) {
        if (mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
            printLog(msg, "error", tr, moudle);
        }
        if (lsLogUtil.debug) {
            Log.e(TAG + "_" + moudle, msg, tr);
        }
    }

    // synchronized so lines from different threads reach the native writer one at a time. Nothing
    // is written while external storage is not mounted.
    private synchronized void printLog(String msg, String level, Throwable tr, String moudle) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            System.out.println("writeLogToFile not ready");
            return;
        }
        String create_time = formatter_log.format(new Date());
        long threadId = Thread.currentThread().getId();
        String message = "[" + level + "] " + create_time + " " + threadId + "/" + moudle + ": " + msg + "\n";
        if(tr != null){
            // With a throwable, the line is replaced by the message plus its stack trace, without
            // the level, time, thread and module prefix.
            message = msg + "\n" + Log.getStackTraceString(tr) + "\n";
        }
        lsMediaNative.writeLog(message);
    }
}
