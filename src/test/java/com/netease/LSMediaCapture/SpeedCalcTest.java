/*
 * Tests the speed test of lsMediaCapture against the server's RTMP sink, whose sinkBytes counter
 * is reset before each test. A finished run delivers a JSONArray with message 44, an unreachable
 * server gives 45, and stopSpeedCalc ends the task with no result. Server settings can make
 * initLiveStream run the test itself, and a later init for the measured URL reuses the helper's
 * answer instead of asking /gslb again.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.livestream.TestSupport;

import com.netease.LSMediaCapture.lsMediaCapture.FormatType;
import com.netease.LSMediaCapture.lsMediaCapture.StreamType;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedCalcTest extends TestSupport {
    private String sinkUrl;

    @Before
    public void setUp() throws Exception {
        server.sinkBytes.set(0);
        // Pointing the URL at the sink port lets each test compare the bytes that arrived with the
        // size it asked for.
        sinkUrl = "rtmp://127.0.0.1:" + server.sinkPort() + "/live/x";
    }

    @Test
    public void startSpeedCalcMeasuresEachServer() throws Exception {
        capture.startSpeedCalc(sinkUrl, 200000);
        JSONArray results = (JSONArray) messages.expect(44, 10000);
        assertEquals(1, results.length());
        assertEquals(sinkUrl, results.getJSONObject(0).getString("url"));
        assertTrue(results.getJSONObject(0).getDouble("speed") > 0);
        // The sink must have received exactly the 200000 bytes requested, which ties the byte
        // count to startSpeedCalc's second argument.
        assertEquals(200000, server.sinkBytes.get());
    }

    @Test
    public void withNoReachableServerTheAppGets45() throws Exception {
        // Port 1 on loopback is expected to have no listener, so the run must end with 45 and
        // never with 44.
        capture.startSpeedCalc("rtmp://127.0.0.1:1/live/x", 1000);
        messages.expect(45, 10000);
        assertEquals(0, messages.count(44));
    }

    @Test
    public void stopSpeedCalcEndsTheRunWithoutAResult() throws Exception {
        // A size of 200000000 keeps the run going well past stopSpeedCalc. After the join, no 44
        // may arrive within 500 ms, and resolveGslb holds no answer for the URL.
        capture.startSpeedCalc(sinkUrl, 200000000L);
        capture.stopSpeedCalc();
        capture.mSpeedCalcHelper.speedCalcTask.join(10000);
        assertFalse(capture.mSpeedCalcHelper.speedCalcTask.isAlive());
        assertNull(messages.await(44, 500));
        assertNull(capture.mSpeedCalcHelper.resolveGslb(sinkUrl));
    }

    @Test
    public void theServerCanAskForATestBeforeThePush() throws Exception {
        // These settings make the init itself run the test: one message 46, 2 * 512000 bytes at
        // the sink (one block per server for rtmpservers 2), no 44, a push URL equal to sinkUrl or
        // sinkUrl with ?node=1, and qosLevel 3.
        server.settings.put("speed.test", "true");
        server.settings.put("qos.level", "3");
        server.settings.put("rtmpservers", "2");
        assertTrue(capture.initLiveStream(TestSupport.para(StreamType.AUDIO, FormatType.RTMP), sinkUrl));
        assertEquals(1, messages.count(46));
        assertEquals(2 * 512000, server.sinkBytes.get());
        assertEquals(0, messages.count(44));
        String pushed = capture.mMediaCaptureImpl.pushUrl;
        assertTrue(pushed, pushed.equals(sinkUrl) || pushed.equals(sinkUrl + "?node=1"));
        assertEquals(3, capture.mMediaCaptureImpl.qosLevel);
    }

    @Test
    public void aLaterInitTakesTheHelpersAnswerFirst() throws Exception {
        capture.startSpeedCalc(sinkUrl, 1000);
        messages.expect(44, 10000);
        // Counting /gslb requests shows that an init with the measured URL asks nothing new, while
        // an init with another URL asks exactly once.
        int asked = server.received("/gslb").size();
        assertTrue(capture.initLiveStream(TestSupport.para(StreamType.AUDIO, FormatType.RTMP), sinkUrl));
        assertEquals(asked, server.received("/gslb").size());
        assertTrue(capture.initLiveStream(TestSupport.para(StreamType.AUDIO, FormatType.RTMP), TestSupport.pushUrl()));
        assertEquals(asked + 1, server.received("/gslb").size());
    }
}
