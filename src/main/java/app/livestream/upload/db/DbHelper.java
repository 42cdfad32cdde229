/*
 * Opens or creates a private SQLite file and makes sure the upload_log table exists. Callers read
 * the public db field and must check it for null.
 */
package app.livestream.upload.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the database of pending log uploads; db stays null when it cannot be opened.
 */
public class DbHelper {
    public static final String DB_NAME = "livestream_upload_log.db";

    public SQLiteDatabase db;

    public void open(Context context) {
        try {
            db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            // IF NOT EXISTS keeps the rows from earlier runs when open is called again.
            db.execSQL("CREATE TABLE IF NOT EXISTS upload_log(id INTEGER PRIMARY KEY AUTOINCREMENT, sdkInfo TEXT, sdkLog TEXT, status INTEGER, createTime TEXT)");
        } catch (Exception e) {
            e.printStackTrace();
            db = null;
        }
    }
}
