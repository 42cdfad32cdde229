/*
 * Exercises initLiveStream against the shared StandInServer, whose settings each test fills before
 * init to steer the answers. It covers which push URL the capture ends on (a picked server, the
 * cdn entry, the backup path, or no server at all), the log switch an answer carries, the command,
 * heartbeat and location requests that follow, and URLs that init rejects. Results are read from
 * capture.mMediaCaptureImpl and from the requests the server recorded, and the requests that
 * arrive later are awaited with waitFor.
 */
package com.netease.LSMediaCapture;

import static app.livestream.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.livestream.MediaCaptureImpl;
import app.livestream.TestSupport;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.lsMediaCapture.FormatType;
import com.netease.LSMediaCapture.lsMediaCapture.StreamType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitLiveStreamTest extends TestSupport {

    private boolean init(String url) {
        // Every init here is audio-only RTMP; only the URL varies.
        return capture.initLiveStream(TestSupport.para(StreamType.AUDIO, FormatType.RTMP), url);
    }

    @Test
    public void initPushesToTheServerThePickerChose() {
        server.settings.put("rtmpservers", "2");
        assertTrue(init(TestSupport.pushUrl()));
        // A single /gslb request settles it, and the chosen server shows up as the ?node=1 query
        // on the app's URL.
        assertEquals(TestSupport.pushUrl() + "?node=1", capture.mMediaCaptureImpl.pushUrl);
        assertEquals(GslbOutParam.SourceType.ws, capture.mMediaCaptureImpl.cdnSourceType);
        assertEquals(1, server.received("/gslb").size());
    }

    @Test
    public void anEmptyUrlIsRefusedAtOnce() {
        assertFalse(init(""));
        // Refused before any network work: the server recorded no request at all.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void withoutUsableServersTheCdnEntryIsUsed() {
        server.settings.put("rtmpservers", "0");
        assertTrue(init(TestSupport.pushUrl()));
        // With zero servers offered the cdn entry's URL is taken and heartbeats are switched on.
        assertEquals(TestSupport.pushUrl() + "?cdn=backup", capture.mMediaCaptureImpl.pushUrl);
        assertTrue(capture.mMediaCaptureImpl.needHeartbeat);
    }

    @Test
    public void whenThePrimaryPathFailsTheBackupAnswers() {
        server.settings.put("gslb.primary.down", "true");
        server.settings.put("rtmpservers", "2");
        assertTrue(init(TestSupport.pushUrl()));
        // The primary path is set down, so the backup endpoint is hit, and the result matches the
        // primary case.
        assertEquals(1, server.received("/gslb-backup").size());
        assertEquals(TestSupport.pushUrl() + "?node=1", capture.mMediaCaptureImpl.pushUrl);
    }

    @Test
    public void withNoServerTheAppsUrlIsUsedAfterTheWait() throws Exception {
        // With the server stopped init still succeeds on the app's own URL; restartServer runs in
        // finally so later tests find a server again.
        server.stop();
        try {
            assertTrue(init(TestSupport.pushUrl()));
            assertEquals(TestSupport.pushUrl(), capture.mMediaCaptureImpl.pushUrl);
        } finally {
            TestSupport.restartServer();
        }
    }

    @Test
    public void theServersLogLevelSwitchesTheLog() {
        server.settings.put("log.level", "1");
        assertTrue(init(TestSupport.pushUrl()));
        // lsLogUtil is one shared instance, so init changes the level and upload flag seen by
        // every later test; level 1 turns upload on and level 2 turns it off.
        assertEquals(lsLogUtil.LogLevel.INFO, lsLogUtil.instance().mLogLevel);
        assertTrue(lsLogUtil.instance().mUpload);
        server.settings.put("log.level", "2");
        assertTrue(init(TestSupport.pushUrl()));
        assertFalse(lsLogUtil.instance().mUpload);
    }

    @Test
    public void aServerCommandIsSentBeforeInitReturnsAndReportedAfter() throws Exception {
        server.settings.put("cdn.command", "true");
        assertTrue(init(TestSupport.pushUrl()));
        // Message 46 has arrived exactly once by the time init returns, while 47 may come later
        // but must follow it.
        assertEquals(1, messages.count(46));
        messages.expect(47, 3000);
        assertTrue(messages.order.indexOf(46) < messages.order.indexOf(47));
        // The /cdncmd body carries the push URL, the device ID and a non-empty session ID.
        JSONObject command = new JSONObject(server.received("/cdncmd").get(0).body);
        assertEquals(TestSupport.pushUrl(), command.getString("pushUrl"));
        assertEquals(capture.mDeviceUtil.getDeviceID(), command.getString("deviceId"));
        assertFalse(command.getString("sessionId").isEmpty());
    }

    @Test
    public void heartbeatsGoOutAtOnceAndTheirCommandsAreSentOn() throws Exception {
        assertTrue(init(TestSupport.pushUrl()));
        // The command switch is set only after init returns, so any /cdncmd seen here follows the
        // heartbeat.
        server.settings.put("cdn.command", "true");
        capture.startLiveStreaming();
        // The first heartbeat must go out within three seconds of startLiveStreaming.
        assertTrue(waitFor(() -> server.received("/heartbeat").size() == 1, 3000));
        JSONObject beat = new JSONObject(server.received("/heartbeat").get(0).body);
        assertEquals(TestSupport.pushUrl(), beat.getString("push_url"));
        assertEquals("v3.3.0-android", beat.getString("sdkVersion"));
        assertEquals(0, beat.getInt("isSafeSecured"));
        assertTrue(waitFor(() -> server.received("/cdncmd").size() == 1, 3000));
    }

    @Test
    public void aKnownLocationIsReportedOncePerInit() throws Exception {
        LocationManager lm = (LocationManager) TestSupport.device().getSystemService(Context.LOCATION_SERVICE);
        // The provider has to be enabled and a fix simulated before init reads the location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.25);
        location.setLongitude(120.5);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
        assertTrue(init(TestSupport.pushUrl()));
        assertTrue(waitFor(() -> server.received("/location").size() == 1, 3000));
        JSONObject report = new JSONObject(server.received("/location").get(0).body);
        assertEquals(30.25, report.getDouble("latitude"), 1e-9);
        assertEquals("nrtc_live", report.getString("product"));
        // A second init sends a second report: one per init.
        assertTrue(init(TestSupport.pushUrl()));
        assertTrue(waitFor(() -> server.received("/location").size() == 2, 3000));
    }

    @Test
    public void aPushUrlThatIsNotRtmpFailsInit() throws Exception {
        // A non-rtmp scheme fails and also posts message 0; an rtmp host that cannot resolve fails
        // with initSucceeded false and no muxer.
        assertFalse(init("http://127.0.0.1/live/x"));
        messages.expect(0, 2000);
        assertFalse(init("rtmp://no-such-host.invalid/live/x"));
        MediaCaptureImpl impl = capture.mMediaCaptureImpl;
        assertFalse(impl.initSucceeded);
        assertNull(impl.muxer);
    }
}
