/*
 * Tests how an lsMediaCapture built by TestSupport.capture, each with its own Messages collector,
 * comes up and is torn down. It checks the device header in the log and the SDK version, and it
 * checks how uninitLsMediaCapture(true) ends the callback thread at once, while
 * uninitLsMediaCapture(false) leaves it running until the stop finishes. The class does not extend
 * TestSupport, so each test builds and uninitializes its own capture.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.livestream.MediaCaptureImpl;
import app.livestream.TestSupport;
import app.livestream.TestSupport.Messages;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkLifecycleTest {

    @Test
    public void initWritesTheDeviceHeaderToANewLogFile() throws Exception {
        lsMediaCapture capture = TestSupport.capture(new Messages(), lsLogUtil.LogLevel.WARN, false);
        // The log file is read through lsLogUtil's current file name once the capture exists. Each
        // key is matched as a substring, so the values and the order of the header lines don't
        // matter.
        String log = new String(Files.readAllBytes(new File(lsLogUtil.instance().mCurrentFileName).toPath()));
        for (String key : new String[]{"create_time", "vendor", "model", "cpuABI", "osVersion", "device_id", "network", "isp", "sdk_version = v3.3.0"}) {
            assertTrue(key + " in " + log, log.contains(key));
        }
        assertEquals("v3.3.0", capture.getSDKVersion());
        capture.uninitLsMediaCapture(true);
    }

    @Test
    public void uninitNowQuitsTheCallbackThread() throws Exception {
        lsMediaCapture capture = TestSupport.capture(new Messages(), lsLogUtil.LogLevel.WARN, false);
        MediaCaptureImpl impl = capture.mMediaCaptureImpl;
        capture.uninitLsMediaCapture(true);
        // Joining with a timeout and then calling isAlive makes a thread that never quits fail the
        // test instead of hanging it.
        impl.callbackThread.join(3000);
        assertFalse(impl.callbackThread.isAlive());
        assertNull(impl.handler);
        assertNull(capture.mMediaCaptureImpl);
    }

    @Test
    public void eachCaptureKeepsItsOwnMessages() throws Exception {
        Messages first = new Messages();
        Messages second = new Messages();
        lsMediaCapture capture = TestSupport.capture(first, lsLogUtil.LogLevel.WARN, false);
        lsMediaCapture other = TestSupport.capture(second, lsLogUtil.LogLevel.WARN, false);
        // The start without an init raises message 3 on the first collector; a count of 0 on the
        // second shows that the two captures don't share messages.
        capture.startLiveStreaming();
        first.expect(3, 2000);
        assertEquals(0, second.count(3));
        other.uninitLsMediaCapture(true);
        capture.uninitLsMediaCapture(true);
    }

    @Test
    public void uninitLaterTearsDownWhenTheStopEnds() throws Exception {
        TestSupport.server();
        Messages messages = new Messages();
        lsMediaCapture capture = TestSupport.capture(messages, lsLogUtil.LogLevel.WARN, false);
        MediaCaptureImpl impl = capture.mMediaCaptureImpl;
        assertTrue(capture.initLiveStream(TestSupport.para(lsMediaCapture.StreamType.AUDIO, lsMediaCapture.FormatType.RTMP), TestSupport.pushUrl()));
        capture.startLiveStreaming();
        messages.expect(24, 5000);
        capture.stopLiveStreaming();
        // With false, teardown waits: the callback thread must still be alive right after the
        // call, and it must end and clear messageListener only after message 25 arrives.
        capture.uninitLsMediaCapture(false);
        assertTrue(impl.callbackThread.isAlive());
        messages.expect(25, 10000);
        impl.callbackThread.join(3000);
        assertFalse(impl.callbackThread.isAlive());
        assertNull(impl.messageListener);
    }
}
