/*
 * Tests MP4 recording through lsMediaCapture under Robolectric. Before each test a video preview
 * is started and message 23 awaited. Each test then calls initLiveStream with parameters from para
 * and checks three things: the send, write and muxer fields that MediaCaptureImpl holds, the
 * record path it keeps, and the size of the files written. The capture, messages and server fields
 * come from TestSupport.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.livestream.MediaCaptureImpl;
import app.livestream.TestSupport;

import com.netease.LSMediaCapture.lsMediaCapture.FormatType;
import com.netease.LSMediaCapture.lsMediaCapture.LiveStreamingPara;
import com.netease.LSMediaCapture.lsMediaCapture.StreamType;
import com.netease.LSMediaCapture.lsMediaCapture.VideoQuality;
import com.netease.vcloud.video.render.NeteaseView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends TestSupport {
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new temporary folder, so a file such as auto.mp4, which two tests
        // create, cannot carry over from one test to the next.
        dir = java.nio.file.Files.createTempDirectory("record").toFile();
        capture.startVideoPreview(new NeteaseView(TestSupport.device()), true, false, VideoQuality.MEDIUM, true);
        messages.expect(23, 3000);
    }

    /**
     * Builds TestSupport's base parameters for the given stream and format, then sets auto-record
     * and aims the record path at file, so a test can later compare impl.recordPath and the file's
     * length against that exact path.
     */
    private LiveStreamingPara para(StreamType type, FormatType format, boolean autoRecord, File file) {
        LiveStreamingPara para = TestSupport.para(type, format);
        para.setAutoRecord(autoRecord);
        para.setRecordPath(file.getPath());
        return para;
    }

    @Test
    public void mp4WithAutoRecordWritesTheStreamAndSendsNothing() throws Exception {
        File file = new File(dir, "auto.mp4");
        // With MP4 alone and auto-record on, the asserts below require no video or audio send
        // thread but a video write thread, a file over 10000 bytes once the stop ends, and no
        // /heartbeat request at the server.
        assertTrue(capture.initLiveStream(para(StreamType.AV, FormatType.MP4, true, file), TestSupport.pushUrl()));
        capture.startLiveStreaming();
        messages.expect(24, 5000);
        // The two-second pause gives frames time to reach the file, so its length can pass the
        // size check after the stop.
        Thread.sleep(2000);
        MediaCaptureImpl impl = capture.mMediaCaptureImpl;
        assertNull(impl.videoSendThread);
        assertNull(impl.audioSendThread);
        assertNotNull(impl.videoWriteThread);
        capture.stopLiveStreaming();
        messages.expect(25, 10000);
        assertTrue(file.length() > 10000);
        assertTrue(server.received("/heartbeat").isEmpty());

        // a sound-only recording made while the preview runs still holds the audio
        File audio = new File(dir, "audio.mp4");
        assertTrue(capture.initLiveStream(para(StreamType.AUDIO, FormatType.MP4, true, audio), TestSupport.pushUrl()));
        capture.startLiveStreaming();
        // Messages from the first run are still counted, so this run's start and stop are
        // recognised by the counts of 24 and 25 reaching 2.
        assertTrue(TestSupport.waitFor(() -> messages.count(24) == 2, 5000));
        Thread.sleep(2000);
        capture.stopLiveStreaming();
        assertTrue(TestSupport.waitFor(() -> messages.count(25) == 2, 10000));
        assertTrue(audio.length() > 0);
    }

    @Test
    public void startRecordAndStopRecordBoundAManualRecording() throws Exception {
        File file = new File(dir, "manual.mp4");
        File second = new File(dir, "second.mp4");
        assertTrue(capture.initLiveStream(para(StreamType.VIDEO, FormatType.RTMP_AND_MP4, false, file), TestSupport.pushUrl()));
        capture.startLiveStreaming();
        messages.expect(24, 5000);
        MediaCaptureImpl impl = capture.mMediaCaptureImpl;
        // Without auto-record, starting the stream alone creates no muxer; only startRecord should
        // create one.
        assertNull(impl.muxer);
        capture.startRecord(file.getPath());
        // A second startRecord while one is running is ignored: recordPath keeps the first path,
        // and second.mp4 is never created.
        capture.startRecord(second.getPath());
        assertEquals(file.getPath(), impl.recordPath);
        Thread.sleep(1500);
        capture.stopRecord();
        assertNull(impl.muxer);
        assertNull(impl.recordPath);
        // The length is read once and then compared again after 500 ms; an unchanged size shows
        // that nothing is written after stopRecord.
        long length = file.length();
        assertTrue(length > 1000);
        Thread.sleep(500);
        assertEquals(length, file.length());
        assertFalse(second.exists());
    }

    /**
     * Three refusals are checked in turn: before any init, after an init with RTMP alone, and
     * after an init whose auto-record already owns a path. In the last case recordPath stays
     * auto.mp4 and refused.mp4 never appears.
     */
    @Test
    public void startRecordIsRefusedWithoutInitWithAutoRecordOrForRtmp() throws Exception {
        File file = new File(dir, "refused.mp4");
        MediaCaptureImpl impl = capture.mMediaCaptureImpl;
        capture.startRecord(file.getPath());
        assertNull(impl.muxer);
        assertTrue(capture.initLiveStream(para(StreamType.VIDEO, FormatType.RTMP, false, file), TestSupport.pushUrl()));
        capture.startRecord(file.getPath());
        assertNull(impl.muxer);
        File auto = new File(dir, "auto.mp4");
        assertTrue(capture.initLiveStream(para(StreamType.VIDEO, FormatType.RTMP_AND_MP4, true, auto), TestSupport.pushUrl()));
        capture.startRecord(file.getPath());
        assertEquals(auto.getPath(), impl.recordPath);
        assertFalse(file.exists());
    }
}
