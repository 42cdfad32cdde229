/*
 * Shared base for the Robolectric tests: one lazily built StandInServer kept in a static field for
 * every test class, a recorder that serves as the capture's lsMessageHandler, and helpers that
 * build a capture, its streaming parameters and a push URL. Each test gets a fresh Messages and
 * capture in createCapture, and releaseCapture stops and releases it afterwards. The server
 * outlives each test, which is why its settings and request log are cleared first. waitFor and
 * Messages.await block with a deadline so tests can follow work done on other threads.
 */
package app.livestream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import app.livestream.capture.net.ApiUrls;
import app.livestream.standin.StandInServer;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device and server side of the tests: one stand-in server, an app's message handler, and a
 * capture made before each test and released after it.
 */
public abstract class TestSupport {
    public static StandInServer server;

    protected Messages messages;
    protected lsMediaCapture capture;

    @Before
    public void createCapture() throws Exception {
        // Goes through server() so the first test creates the server; clearing settings and
        // requests keeps one test's switches and recorded calls out of the next.
        server().settings.clear();
        server.requests.clear();
        messages = new Messages();
        // The default capture logs at WARN with log upload off.
        capture = capture(messages, lsLogUtil.LogLevel.WARN, false);
    }

    @After
    public void releaseCapture() throws Exception {
        release(capture);
    }

    /**
     * Synchronized so two threads cannot each build a server; the instance is kept until
     * restartServer replaces it.
     */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(ApiUrls.SERVER);
        }
        return server;
    }

    public static synchronized void restartServer() throws Exception {
        // Needs a server to exist already; the old one is stopped before a new one is built on the
        // same ApiUrls.SERVER.
        server.stop();
        server = null;
        server();
    }

    /** What the host sets on a device: storage mounted and the app's permissions granted. */
    public static Application device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    public static lsMediaCapture capture(Messages messages, lsLogUtil.LogLevel level, boolean upload) {
        lsMediaCapture.LsMediaCapturePara para = new lsMediaCapture.LsMediaCapturePara();
        para.setContext(device());
        para.setMessageHandler(messages);
        para.setLogLevel(level);
        para.setUploadLog(upload);
        // Every capture uses the one Application from device(), so each call also reapplies the
        // mounted storage and the permissions.
        return new lsMediaCapture(para);
    }

    public static lsMediaCapture.LiveStreamingPara para(lsMediaCapture.StreamType type, lsMediaCapture.FormatType format) {
        lsMediaCapture.LiveStreamingPara para = new lsMediaCapture.LiveStreamingPara();
        para.setStreamType(type);
        para.setFormatType(format);
        return para;
    }

    /** Stops streaming and waits for the stop to end before the release. */
    public static void release(lsMediaCapture capture) throws InterruptedException {
        // A null impl means there is nothing to release. The stop must finish, with impl.stopping
        // false, for up to 10 seconds before the preview is destroyed and the capture
        // uninitialized; a timeout is ignored and the release goes ahead.
        MediaCaptureImpl impl = capture.mMediaCaptureImpl;
        if (impl != null) {
            capture.stopLiveStreaming();
            waitFor(() -> !impl.stopping, 10000);
            capture.destroyVideoPreview();
            capture.uninitLsMediaCapture(true);
        }
    }

    /** Waits up to ms for the condition; whether it came true. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is checked before the deadline, so one that is already true returns true
        // even with ms 0; otherwise it polls every 20 ms.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public static String pushUrl() {
        return "rtmp://127.0.0.1:1935/live/test";
    }

    /** The app's handler: keeps every message in order. */
    public static class Messages implements lsMessageHandler {
        /**
         * Parallel lists: objects at index i belongs to the code in order at index i, and both are
         * guarded by this instance's monitor.
         */
        public final List<Integer> order = new ArrayList<>();
        public final List<Object> objects = new ArrayList<>();

        @Override
        public synchronized void handleMessage(int msg, Object object) {
            order.add(msg);
            objects.add(object);
            // Wakes waiting await calls so they recheck the lists at once rather than at their
            // deadline.
            notifyAll();
        }

        public synchronized int count(int what) {
            int n = 0;
            for (int m : order) {
                n += m == what ? 1 : 0;
            }
            return n;
        }

        /** The object of the first message what, waiting up to ms for it. */
        public synchronized Object await(int what, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (true) {
                for (int i = 0; i < order.size(); i++) {
                    if (order.get(i) == what) {
                        // A null object comes back as "", so a null from await can only mean the
                        // message never came.
                        return objects.get(i) == null ? "" : objects.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                // wait releases the monitor so handleMessage can add; any wake just loops, rescans
                // and recomputes the time left.
                wait(left);
            }
        }

        /**
         * Not synchronized itself, since await holds the lock; the failure text lists every code
         * received so far.
         */
        public Object expect(int what, long ms) throws InterruptedException {
            Object found = await(what, ms);
            assertNotNull("message " + what + " in " + this, found);
            return found;
        }

        @Override
        public synchronized String toString() {
            return order.toString();
        }
    }
}
