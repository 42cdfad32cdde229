/*
 * start launches a SpeedCalcThread that asks GslbManager for the servers, uploads to each in turn,
 * and stores the fastest along with the URL it was measured for. resolveGslb joins that thread
 * before reading the stored pair. The worker shares state with its SpeedCalcThread: stopped is
 * checked before each server and between writes, and the open socket is kept in socket while in
 * use. A stopped test keeps the previous result and sends no message.
 */
package app.livestream.core;

import app.push.gslb.GslbManager;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.http.SpeedCalcThread;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMessageHandler;
import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measures the upload speed to each push server GSLB lists for a URL: the given number of bytes
 * go to the server's host and port over a plain socket, and the time until the server has them
 * all gives the speed. A test the app started reports message 44 with the results, or 45 when no
 * server could be measured; resolveGslb gives the fastest server's answer to initLiveStream.
 */
public class SpeedCalcHelper {
    public static final int MSG_SPEED_CALC_SUCCESS = 44;
    public static final int MSG_SPEED_CALC_FAIL = 45;

    public final SpeedCalcThread.SpeedCalcFunc func;
    public final AndroidDeviceUtil deviceUtil;
    public volatile lsMessageHandler messageHandler;
    public String sessionId;
    /**
     * Refers only to the latest test; resolveGslb waits on this one and not on any earlier test
     * still running.
     */
    public SpeedCalcThread speedCalcTask;

    /**
     * Together with fastest, the result of the last test that ran to the end; written by the
     * worker and read by resolveGslb.
     */
    private volatile String measuredUrl;
    private volatile GslbOutParam fastest;

    public SpeedCalcHelper(SpeedCalcThread.SpeedCalcFunc func, AndroidDeviceUtil deviceUtil) {
        this.func = func;
        this.deviceUtil = deviceUtil;
    }

    /**
     * With byServer true, the same test runs without messages 44 or 45; each run takes a new
     * session id.
     */
    public void start(final String url, final long bytes, final boolean byServer) {
        sessionId = deviceUtil.getSessionID();
        speedCalcTask = new SpeedCalcThread(new Runnable() {
            @Override
            public void run() {
                measure((SpeedCalcThread) Thread.currentThread(), url, bytes, byServer);
            }
        });
        speedCalcTask.start();
    }

    /** Waits for the test under way; the fastest server measured for url, or null. */
    public GslbOutParam resolveGslb(String url) {
        SpeedCalcThread task = speedCalcTask;
        if (task != null) {
            try {
                // If interrupted, the wait is abandoned and whatever pair is stored is read,
                // possibly from an earlier test.
                task.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Results stored for another URL give null, even when that test found a server.
        return url.equals(measuredUrl) ? fastest : null;
    }

    private void measure(SpeedCalcThread task, String url, long bytes, boolean byServer) {
        List<GslbOutParam> servers = new ArrayList<>();
        // requestGslb fills servers; an empty list leaves best null, which reports 45 to the app.
        new GslbManager().requestGslb(false, url, servers, new GslbOutParam(), deviceUtil.getNetWorkType());
        JSONArray results = new JSONArray();
        GslbOutParam best = null;
        double bestSpeed = 0;
        for (GslbOutParam server : servers) {
            if (task.stopped) {
                break;
            }
            double speed = upload(task, server.pushUrl, bytes);
            // A speed of 0 marks a failed server, which is left out of the results and never
            // chosen.
            if (speed > 0) {
                try {
                    results.put(new JSONObject().put("url", server.pushUrl).put("speed", speed));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only a strictly faster server replaces best, so the first of equal speeds wins.
                if (speed > bestSpeed) {
                    bestSpeed = speed;
                    best = server;
                }
            }
        }
        if (task.stopped) {
            lsLogUtil.instance().i("SpeedCalcHelper", "speed test stopped");
            return;
        }
        measuredUrl = url;
        fastest = best;
        lsMessageHandler handler = messageHandler;
        if (!byServer && handler != null) {
            if (best == null) {
                handler.handleMessage(MSG_SPEED_CALC_FAIL, null);
            } else {
                handler.handleMessage(MSG_SPEED_CALC_SUCCESS, results);
            }
        }
    }

    /** Kilobits per second to the server of url, 0 when it could not be measured. */
    private double upload(SpeedCalcThread task, String url, long bytes) {
        try (Socket socket = new Socket()) {
            task.socket = socket;
            URI uri = URI.create(url);
            // A URL without a port gives -1, so 1935, the usual RTMP port, is used.
            int port = uri.getPort() > 0 ? uri.getPort() : 1935;
            // Timing starts before connect, so connect time counts against the speed.
            long begin = System.nanoTime();
            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            byte[] chunk = new byte[8192];
            // For 20000 bytes the writes are 8192, 8192 and 3616 bytes of zeros; a stop ends the
            // writes early.
            for (long left = bytes; left > 0 && !task.stopped; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
            // Closing the write side lets the server see the end of the data; reading to end of
            // stream then waits for its answer.
            socket.shutdownOutput();
            // the server answers once it has read everything
            InputStream in = socket.getInputStream();
            while (in.read(chunk) != -1) {
                // drain the answer
            }
            // Nanoseconds, at least 1, so the division never meets zero: 1,000,000 bytes in 2
            // seconds gives 8,000,000 bits / 1000 / 2 = 4000 kbit/s.
            double seconds = Math.max(System.nanoTime() - begin, 1) / 1e9;
            return task.stopped ? 0 : bytes * 8 / 1000.0 / seconds;
        } catch (Exception e) {
            lsLogUtil.instance().w("SpeedCalcHelper", "speed test to " + url + " failed: " + e);
            return 0;
        } finally {
            // Cleared on every path, so a finished upload leaves no socket on the task.
            task.socket = null;
        }
    }
}
