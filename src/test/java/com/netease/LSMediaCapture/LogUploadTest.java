/*
 * Tests the life of a log file: each file lsLogUtil writes gets a row in upload_log, is uploaded
 * to /log and deleted with its row on uninit, or is kept for the next init while the server is
 * down. The class does not extend TestSupport, so each test builds and uninitializes its own
 * capture with the level and upload flag it needs, sharing only the server. Rows are counted
 * through a fresh DbHelper on the Robolectric application, and uploads are found among the
 * recorded requests by file name.
 */
package com.netease.LSMediaCapture;

import static app.livestream.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import app.livestream.TestSupport;
import app.livestream.TestSupport.Messages;
import app.livestream.standin.StandInServer;
import app.livestream.upload.db.DbHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        server.requests.clear();
    }

    private static int rows(String logPath) {
        DbHelper helper = new DbHelper();
        helper.open(RuntimeEnvironment.getApplication());
        // A null path counts every row, any other path only the rows whose sdkLog holds it; the
        // database is closed each time so no handle stays open between polls.
        try (Cursor cursor = logPath == null ? helper.db.rawQuery("SELECT id FROM upload_log", null)
                : helper.db.rawQuery("SELECT id FROM upload_log WHERE sdkLog = ?", new String[]{logPath})) {
            return cursor.getCount();
        } finally {
            helper.db.close();
        }
    }

    private StandInServer.Request upload(String path) {
        for (StandInServer.Request request : server.received("/log")) {
            // The request names only the file, so it is matched as the tail of the full path; null
            // while none matches.
            if (path.endsWith(request.fileName)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void uninitUploadsTheLogAndDropsItsRow() throws Exception {
        lsMediaCapture capture = TestSupport.capture(new Messages(), lsLogUtil.LogLevel.INFO, true);
        String path = lsLogUtil.instance().mCurrentFileName;
        lsLogUtil.instance().setPushUrl(TestSupport.pushUrl());
        lsLogUtil.instance().i("LogUploadTest", "an info line");
        lsLogUtil.instance().d("LogUploadTest", "a debug line");
        String text = new String(Files.readAllBytes(new File(path).toPath()));
        assertTrue(text.contains("an info line"));
        // At INFO the info line is written and the debug line dropped, which shows the level took
        // effect before the upload.
        assertFalse(text.contains("a debug line"));
        assertEquals(1, rows(path));

        capture.uninitLsMediaCapture(true);
        // Upload and deletion are polled for up to five seconds, and the row's removal is polled
        // separately after them.
        assertTrue(waitFor(() -> upload(path) != null && !new File(path).exists(), 5000));
        StandInServer.Request request = upload(path);
        assertEquals(TestSupport.pushUrl(), request.fields.get("url"));
        assertEquals("v3.3.0-and", request.fields.get("sdk_version"));
        assertTrue(request.fields.containsKey("device_id") && request.fields.containsKey("network"));
        assertTrue(new String(request.file).contains("an info line"));
        assertTrue(waitFor(() -> rows(path) == 0, 2000));
    }

    @Test
    public void aLogTheServerMissedIsUploadedAtTheNextInit() throws Exception {
        // With the server down the upload fails, so after uninit both the file and its row must
        // remain.
        server.stop();
        lsMediaCapture capture = TestSupport.capture(new Messages(), lsLogUtil.LogLevel.INFO, true);
        String path = lsLogUtil.instance().mCurrentFileName;
        lsLogUtil.instance().setPushUrl(TestSupport.pushUrl());
        capture.uninitLsMediaCapture(true);
        Thread.sleep(1500);
        assertTrue(new File(path).exists());
        assertEquals(1, rows(path));

        server = null;
        TestSupport.restartServer();
        server = TestSupport.server();
        Thread.sleep(1000);
        // A new capture, even with upload off, picks up the leftover row, uploads that file and
        // deletes it with its row.
        capture = TestSupport.capture(new Messages(), lsLogUtil.LogLevel.INFO, false);
        assertTrue(waitFor(() -> upload(path) != null && !new File(path).exists() && rows(path) == 0, 5000));
        capture.uninitLsMediaCapture(true);
    }

    @Test
    public void changeLogLevelAddsAndDropsTheRowAndTheTableKeepsTheNewest() throws Exception {
        lsMediaCapture capture = TestSupport.capture(new Messages(), lsLogUtil.LogLevel.WARN, false);
        lsLogUtil log = lsLogUtil.instance();
        // Moving to DEBUG with upload on adds a row for the current file and sets its id; a null
        // level with upload off then removes the row and resets the id to -1.
        log.changeLogLevel(lsLogUtil.LogLevel.DEBUG, true);
        assertEquals(1, rows(log.mCurrentFileName));
        assertNotEquals(-1, log.mCurrentSqlId);
        assertEquals(lsLogUtil.LogLevel.DEBUG, log.mLogLevel);
        assertEquals(8, lsMediaNative.logLevel);
        log.changeLogLevel(null, false);
        assertEquals(0, rows(log.mCurrentFileName));
        assertEquals(-1, log.mCurrentSqlId);

        log.changeLogLevel(null, true);
        // Each of six push URLs adds a row under upload, yet only five remain in the table.
        for (int i = 0; i < 6; i++) {
            log.setPushUrl(TestSupport.pushUrl() + i);
        }
        assertEquals(5, rows(null));
        capture.uninitLsMediaCapture(true);
    }

    @Test
    public void initDeletesLogsOlderThanSevenDaysOnly() throws Exception {
        TestSupport.device();
        // The log folder holds the package name as path segments under external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "Netease/livelog/"
                + RuntimeEnvironment.getApplication().getPackageName().replace(".", "/"));
        dir.mkdirs();
        File old = new File(dir, "log_android_push_2020-01-01-00-00-00.log");
        File recent = new File(dir, "log_android_push_" + lsLogUtil.instance().formatter_file_name.format(
                new java.util.Date(System.currentTimeMillis() - 86400000L)) + ".log");
        File other = new File(dir, "notes.txt");
        for (File file : new File[]{old, recent, other}) {
            assertTrue(file.createNewFile());
        }
        lsMediaCapture capture = TestSupport.capture(new Messages(), lsLogUtil.LogLevel.WARN, false);
        // Only the old log is deleted; the recent log and the file not named like a log stay.
        assertTrue(waitFor(() -> !old.exists(), 3000));
        assertTrue(recent.exists() && other.exists());
        capture.uninitLsMediaCapture(true);
    }
}
