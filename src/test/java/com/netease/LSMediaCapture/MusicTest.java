/*
 * Tests background music through the capture's soundPlayer on Robolectric's ShadowMediaPlayer,
 * which plays registered data sources in virtual time. Player callbacks run on the main looper, so
 * tests idle it to let prepare, completion and error fire. The cases follow a track from start to
 * its end message, stop one that is playing, recover once from an error, and refuse a null or
 * unregistered path.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import app.livestream.TestSupport;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest extends TestSupport {
    private static final String PATH = "/sdcard/music.mp3";

    @Before
    public void setUp() {
        // the host's part: the file exists and lasts two seconds
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void musicPlaysPausesResumesEndsAndStops() throws Exception {
        assertTrue(capture.startPlayMusic(PATH, false));
        // A second start while one is playing is refused.
        assertFalse(capture.startPlayMusic(PATH, false));
        // Idling runs the prepared callback so the player actually starts.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = capture.mMediaCaptureImpl.soundPlayer.player;
        assertTrue(player.isPlaying());
        assertTrue(capture.pausePlayMusic());
        assertFalse(player.isPlaying());
        assertTrue(capture.resumePlayMusic());
        assertTrue(player.isPlaying());
        // 2100 ms of virtual time passes the two-second track's end, so completion posts message
        // 40; the first stop after that still succeeds and the second finds nothing to stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        messages.expect(40, 2000);
        assertTrue(capture.stopPlayMusic());
        assertFalse(capture.stopPlayMusic());
    }

    @Test
    public void aPlayingPlayerIsStoppedAndReleased() {
        assertTrue(capture.startPlayMusic(PATH, true));
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = capture.mMediaCaptureImpl.soundPlayer.player;
        assertTrue(capture.stopPlayMusic());
        assertFalse(player.isPlaying());
        assertTrue(capture.startPlayMusic(PATH, false));
    }

    @Test
    public void aSourceThatFailsIsRestartedOnceWithANewPlayerAndThenGivenUp() {
        String broken = "/sdcard/broken.mp3";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 100);
        // The error fires 10 ms into playback, after a 100 ms prepare delay.
        info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        assertTrue(capture.startPlayMusic(broken, false));
        MediaPlayer first = capture.mMediaCaptureImpl.soundPlayer.player;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        MediaPlayer restarted = capture.mMediaCaptureImpl.soundPlayer.player;
        // Within 500 ms the error has replaced the player with a new one.
        assertNotSame(first, restarted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The new player meets the same scheduled error, but no further restart follows, so the
        // instance stays the same.
        assertSame(restarted, capture.mMediaCaptureImpl.soundPlayer.player);
        assertTrue(capture.stopPlayMusic());
        // Stopping releases the player, which ShadowMediaPlayer reports as the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(restarted).getState());
    }

    @Test
    public void withoutAPathOrAFileNothingPlays() {
        assertFalse(capture.startPlayMusic(null, false));
        assertTrue(capture.mMediaCaptureImpl.soundPlayer.player == null);
        // Its result is ignored; it runs so the next start begins with no player.
        capture.stopPlayMusic();
        // A path with no registered media info counts as a missing file, so start fails and no
        // player is kept.
        assertFalse(capture.startPlayMusic("/sdcard/missing.mp3", false));
        assertTrue(capture.mMediaCaptureImpl.soundPlayer.player == null);
    }
}
