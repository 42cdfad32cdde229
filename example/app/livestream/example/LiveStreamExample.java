/*
 * Drives one complete push session, with Robolectric standing in for the device and StandInServer
 * answering the capture's HTTP calls at ApiUrls.SERVER. The capture reports back only through the
 * message handler, which prints each message and releases a latch on message 25. The steps run in
 * sequence on the test thread: preview, initLiveStream, startLiveStreaming, custom data,
 * stopLiveStreaming, a bounded wait for message 25, then preview teardown, uninit and server
 * shutdown. Because the server stops last, the printed request count covers the whole session.
 */
package app.livestream.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import app.livestream.capture.net.ApiUrls;
import app.livestream.standin.StandInServer;

import com.netease.LSMediaCapture.Statistics;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMessageHandler;
import com.netease.vcloud.video.render.NeteaseView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What an app does: preview, push a few seconds to an rtmp URL on this machine, send one custom
 * data item, stop and release. Robolectric is the device here.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamExample {

    @Test
    public void liveStream() throws Exception {
        // Created before the capture so it exists for every request the session makes; its
        // requests list is counted, and it is stopped only after uninit.
        StandInServer server = new StandInServer(ApiUrls.SERVER);

        // the device's part: storage mounted, permissions granted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // AudioRecorder checks RECORD_AUDIO and reports -7 without recording when it is missing,
        // so both permissions are granted before the capture is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        final CountDownLatch stopped = new CountDownLatch(1);
        lsMediaCapture.LsMediaCapturePara para = new lsMediaCapture.LsMediaCapturePara();
        para.setContext(app);
        para.setLogLevel(lsLogUtil.LogLevel.INFO);
        para.setMessageHandler(new lsMessageHandler() {
            @Override
            public void handleMessage(int msg, Object object) {
                // Statistics payloads are rewritten as one readable line; any other payload prints
                // as it is, and a null payload prints only the message number.
                if (object instanceof Statistics) {
                    Statistics stats = (Statistics) object;
                    object = "encode " + stats.videoEncodeFrameRate + " fps, video " + stats.videoEncodeBitRate
                            + " bps, audio " + stats.audioEncodeBitRate + " bps, sent " + stats.totalRealSendBitRate + " bps";
                }
                System.out.println("[app] message " + msg + (object == null ? "" : ": " + object));
                if (msg == 25) {
                    stopped.countDown();
                }
            }
        });
        lsMediaCapture capture = new lsMediaCapture(para);

        capture.startVideoPreview(new NeteaseView(app), true, false, lsMediaCapture.VideoQuality.HIGH, true);
        lsMediaCapture.LiveStreamingPara live = new lsMediaCapture.LiveStreamingPara();
        live.setStreamType(lsMediaCapture.StreamType.AV);
        live.setFormatType(lsMediaCapture.FormatType.RTMP);
        if (!capture.initLiveStream(live, "rtmp://127.0.0.1:1935/live/example")) {
            throw new AssertionError("initLiveStream failed");
        }
        capture.startLiveStreaming();
        // About four seconds of pushing come before the custom item, so it is sent while frames
        // are being encoded and can ride on them.
        Thread.sleep(4000);

        lsMediaCapture.CustomData data = new lsMediaCapture.CustomData();
        data.setContent("hello from the example");
        data.setTotalNum(1);
        System.out.println("[app] sendCustomData: " + capture.sendCustomData(data));
        Thread.sleep(1000);

        capture.stopLiveStreaming();
        // Fails after 15 seconds without message 25, rather than tearing down before the capture
        // has answered the stop.
        if (!stopped.await(15, TimeUnit.SECONDS)) {
            throw new AssertionError("no message 25");
        }
        capture.destroyVideoPreview();
        capture.uninitLsMediaCapture(true);
        System.out.println("[server] received " + server.requests.size() + " requests");
        server.stop();
    }
}
