/*
 * Drives live streaming through lsMediaCapture and the fields of its MediaCaptureImpl under
 * Robolectric. Most tests use the public calls and then wait on messages, or poll counters with
 * waitFor. A few set MediaCaptureImpl fields by hand (videoStarted, statsIndex, statsValues,
 * badNetworkCount) and call flushCustomData or fillStatistics directly, so they reach a state
 * without waiting real time. Any video start needs preview first, and start always inits with RTMP
 * to TestSupport's push URL.
 */
package com.netease.LSMediaCapture;

import static app.livestream.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.livestream.MediaCaptureImpl;
import app.livestream.StreamPackager;
import app.livestream.TestSupport;
import app.livestream.standin.StandInServer;

import com.netease.LSMediaCapture.lsMediaCapture.CustomData;
import com.netease.LSMediaCapture.lsMediaCapture.FormatType;
import com.netease.LSMediaCapture.lsMediaCapture.SourceType;
import com.netease.LSMediaCapture.lsMediaCapture.StreamType;
import com.netease.LSMediaCapture.lsMediaCapture.VideoQuality;
import com.netease.vcloud.video.render.NeteaseView;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest extends TestSupport {

    private MediaCaptureImpl impl() {
        return capture.mMediaCaptureImpl;
    }

    /**
     * Blocks until message 23 arrives, within 3 s, before the caller goes on to init a video or AV
     * stream.
     */
    private void preview() throws Exception {
        capture.startVideoPreview(new NeteaseView(TestSupport.device()), true, false, VideoQuality.MEDIUM, true);
        messages.expect(23, 3000);
    }

    private void start(StreamType type) throws Exception {
        assertTrue(capture.initLiveStream(TestSupport.para(type, FormatType.RTMP), TestSupport.pushUrl()));
        capture.startLiveStreaming();
    }

    /**
     * The interval and totalNum set here decide whether sendCustomData accepts an item and how
     * often flushCustomData sends it; the tests below use 0, 2, 50 and 500.
     */
    private static CustomData data(String content, int interval, int totalNum) {
        CustomData data = new CustomData();
        data.setContent(content);
        data.setInterval(interval);
        data.setTotalNum(totalNum);
        return data;
    }

    @Test
    public void anAvStreamStartsReportsEachSecondAndStops() throws Exception {
        preview();
        start(StreamType.AV);
        messages.expect(24, 5000);
        // The 2.5 s pause spans at least two one-second reports, which the check on the count of
        // message 35 then requires.
        Thread.sleep(2500);
        Statistics stats = (Statistics) messages.expect(35, 1000);
        assertTrue(messages.count(35) >= 2);
        assertTrue("fps " + stats.videoEncodeFrameRate, stats.videoEncodeFrameRate >= 10);
        assertTrue(stats.videoEncodeBitRate > 0 && stats.audioEncodeBitRate > 0 && stats.totalRealSendBitRate > 0);
        // The MEDIUM quality chosen in preview is expected to encode frames 640 pixels wide.
        assertEquals(640, stats.videoEncodeWidth);
        capture.stopLiveStreaming();
        messages.expect(25, 10000);
        assertNull(impl().videoEncodeThread);
        assertNull(impl().audioRecorder);
    }

    @Test
    public void startingWithoutASuccessfulInitBrings3() throws Exception {
        capture.startLiveStreaming();
        messages.expect(3, 2000);
    }

    /**
     * Each stream type must bring up only its own parts: AUDIO creates audioSendThread and no
     * videoEncodeThread, and VIDEO creates videoSendThread and no audioRecorder. Because the first
     * run already produced a 24, the second start is detected by the count reaching 2.
     */
    @Test
    public void audioAloneAndVideoAloneRunOnlyTheirOwnThreads() throws Exception {
        start(StreamType.AUDIO);
        messages.expect(24, 5000);
        assertNotNull(impl().audioSendThread);
        assertNull(impl().videoEncodeThread);
        capture.stopLiveStreaming();
        messages.expect(25, 10000);
        preview();
        start(StreamType.VIDEO);
        assertTrue(waitFor(() -> messages.count(24) == 2, 5000));
        assertNotNull(impl().videoSendThread);
        assertNull(impl().audioRecorder);
    }

    @Test
    public void pausingAndResumingFollowStreamMode() throws Exception {
        preview();
        start(StreamType.AV);
        messages.expect(24, 5000);
        // streamMode is 1 with video paused, 3 with both paused, 2 with only audio paused and 0
        // with neither. While video is paused, the packager counts dropped frames and may send at
        // most one more frame.
        StreamPackager packager = impl().videoPackager;
        capture.pauseVideoLiveStream();
        assertEquals(1, impl().streamMode);
        int sent = packager.sentFrames;
        assertTrue(waitFor(() -> packager.droppedFrames >= 5, 2000));
        assertTrue(packager.sentFrames <= sent + 1);
        capture.pauseAudioLiveStream();
        assertTrue(impl().audioRecorder.paused);
        assertEquals(3, impl().streamMode);
        capture.resumeVideoLiveStream();
        assertEquals(2, impl().streamMode);
        assertTrue(waitFor(() -> packager.sentFrames > sent + 5, 2000));
        capture.resumeAudioLiveStream();
        assertFalse(impl().audioRecorder.paused);
        assertEquals(0, impl().streamMode);
    }

    @Test
    public void backgroundVideoEncodeKeepsFramesFlowingWithoutTheCamera() throws Exception {
        preview();
        start(StreamType.VIDEO);
        messages.expect(24, 5000);
        capture.backgroundVideoEncode();
        // A camera rate of 0 while sentFrames still grows shows that frames keep flowing without
        // the camera. resumeVideoEncode must clear backgroundThread, and the camera rate must
        // climb back above 5.
        assertTrue(waitFor(() -> capture.getCameraFps() == 0, 2000));
        int sent = impl().videoPackager.sentFrames;
        assertTrue(waitFor(() -> impl().videoPackager.sentFrames > sent + 5, 2000));
        capture.resumeVideoEncode();
        assertNull(impl().videoManager.backgroundThread);
        assertTrue(waitFor(() -> capture.getCameraFps() > 5, 2000));
    }

    @Test
    public void customSourcesAreWhatReachesTheEngine() throws Exception {
        // With CustomAV, three PCM buffers and three 320x240 frames (320 * 240 * 3 / 2 = 115200
        // bytes each) must give exactly 3 on each counter. Index 2 of the engine's statistics must
        // then read 320, and a 100-byte frame, too short for 320x240, must raise message 6.
        capture.setSourceType(SourceType.CustomAV);
        preview();
        start(StreamType.AV);
        // No custom buffer is sent until the audio recorder exists and reports started.
        assertTrue(waitFor(() -> impl().audioRecorder != null && impl().audioRecorder.started, 3000));
        byte[] pcm = new byte[4096];
        byte[] yuv = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < 3; i++) {
            capture.sendCustomPCMData(pcm);
            capture.sendCustomYUVData(yuv, 320, 240, 300000, 15);
        }
        messages.expect(24, 3000);
        assertEquals(3, impl().audioRecorder.frameCount);
        assertEquals(3, impl().videoPackager.sentFrames);
        assertTrue(waitFor(() -> {
            // GetStaticsData is handed an array of 23 ints and fills it in place.
            int[] stats = new int[23];
            lsMediaNative.GetStaticsData(stats);
            return stats[2] == 320;
        }, 2000));
        capture.sendCustomYUVData(new byte[100], 320, 240, 300000, 15);
        messages.expect(6, 2000);
    }

    @Test
    public void theRawAudioCallbackGetsEachRecordedBuffer() throws Exception {
        AtomicInteger buffers = new AtomicInteger();
        capture.setAudioRawDataCB((data, length) -> buffers.incrementAndGet());
        start(StreamType.AUDIO);
        messages.expect(24, 5000);
        assertTrue(waitFor(() -> buffers.get() >= 5, 2000));
    }

    @Test
    public void customDataIsCheckedQueuedAndSentWithTheVideo() throws Exception {
        // Before any start, null, content of 1601 characters and totalNum 0 each return 1. A valid
        // item returns 0, yet customDataList stays empty, so nothing is held for later.
        assertEquals(1, capture.sendCustomData(null));
        assertEquals(1, capture.sendCustomData(data(new String(new char[1601]), 0, 1)));
        assertEquals(1, capture.sendCustomData(data("x", 0, 0)));
        assertEquals(0, capture.sendCustomData(data("early", 0, 1)));
        assertTrue(impl().customDataList.isEmpty());

        preview();
        start(StreamType.VIDEO);
        messages.expect(24, 5000);
        int before = lsMediaNative.customDataSent.size();
        for (int i = 0; i < 5; i++) {
            // With interval 50 and totalNum 500 the five items stay queued, and the sixth returns
            // 2, so at most five items wait at once.
            assertEquals(0, capture.sendCustomData(data("item" + i, 50, 500)));
        }
        assertEquals(2, capture.sendCustomData(data("one too many", 0, 1)));
        assertTrue(waitFor(() -> lsMediaNative.customDataSent.size() > before, 2000));
        // Each payload the engine receives is a JSON array; its first object carries the content
        // Base64-encoded under c and a positive value under u.
        JSONObject first = new JSONArray(lsMediaNative.customDataSent.get(before)).getJSONObject(0);
        assertEquals("item0", new String(Base64.decode(first.getString("c"), Base64.NO_WRAP)));
        assertTrue(first.getLong("u") > 0);
        assertTrue(capture.currentSyncTimestamp() > 0);
        assertTrue(waitFor(() -> capture.currentStreamTimestamp() > 0, 2000));
    }

    @Test
    public void eachItemGoesOutAtItsIntervalUntilItsCountIsSpent() {
        // videoStarted is set by hand and flushCustomData called directly, so no stream runs. An
        // item with interval 2 and totalNum 2 is sent twice in four flushes, and one more flush
        // removes it from the list.
        MediaCaptureImpl impl = impl();
        impl.videoStarted = true;
        assertEquals(0, impl.addCustomData(data("every other", 2, 2)));
        int before = lsMediaNative.customDataSent.size();
        for (int flush = 0; flush < 4; flush++) {
            impl.flushCustomData();
        }
        assertEquals(before + 2, lsMediaNative.customDataSent.size());
        impl.flushCustomData();
        assertTrue(impl.customDataList.isEmpty());
    }

    @Test
    public void theMinuteReportCarriesTheCustomStatistics() throws Exception {
        start(StreamType.AUDIO);
        messages.expect(24, 5000);
        capture.updateCustomStatistics(new JSONObject().put("room", "42"));
        // Setting statsIndex to 58 brings the minute report (message 31) within seconds. The last
        // /stats body whose event is minute must carry the custom JSON under extra and 60
        // audioBitrate values.
        impl().statsIndex = 58;
        messages.expect(31, 5000);
        JSONObject report = null;
        for (StandInServer.Request request : server.received("/stats")) {
            JSONObject body = new JSONObject(request.body);
            if (body.getString("event").equals("minute")) {
                report = body;
            }
        }
        assertEquals("42", report.getJSONObject("extra").getString("room"));
        assertEquals(60, report.getJSONArray("audioBitrate").length());
    }

    @Test
    public void secondsWithNothingSentBringBadNetworkThenOneUrlError() throws Exception {
        assertTrue(capture.initLiveStream(TestSupport.para(StreamType.AV, FormatType.RTMP), TestSupport.pushUrl()));
        // statsValues is replaced by 23 zeros before each fillStatistics call. Thirty calls must
        // bring message 8, exactly two 36 messages and networkGood false. After a re-init with MP4
        // and badNetworkCount reset to 0, ten more calls must add no 36.
        impl().statsValues = new int[23];
        for (int i = 0; i < 30; i++) {
            impl().fillStatistics(new Statistics());
        }
        messages.expect(8, 2000);
        assertEquals(2, messages.count(36));
        assertFalse(impl().networkGood);

        assertTrue(capture.initLiveStream(TestSupport.para(StreamType.AV, FormatType.MP4), TestSupport.pushUrl()));
        impl().badNetworkCount = 0;
        for (int i = 0; i < 10; i++) {
            impl().fillStatistics(new Statistics());
        }
        Thread.sleep(300);
        assertEquals(2, messages.count(36));
    }

    @Test
    public void aSecondStopIsIgnoredWhileTheFirstRuns() throws Exception {
        start(StreamType.AUDIO);
        messages.expect(24, 5000);
        capture.stopLiveStreaming();
        // stopping is already true right after the first call, so the second stop is ignored. Only
        // one 25 may arrive, even after the flag clears and another 500 ms pass.
        assertTrue(impl().stopping);
        capture.stopLiveStreaming();
        messages.expect(25, 10000);
        assertTrue(waitFor(() -> !impl().stopping, 1000));
        Thread.sleep(500);
        assertEquals(1, messages.count(25));
    }
}
