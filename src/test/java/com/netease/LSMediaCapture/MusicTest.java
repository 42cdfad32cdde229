package com.netease.LSMediaCapture;

import static org.junit.Assert.assertFalse;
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
        assertFalse(capture.startPlayMusic(PATH, false));
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = capture.mMediaCaptureImpl.soundPlayer.player;
        assertTrue(player.isPlaying());
        assertTrue(capture.pausePlayMusic());
        assertFalse(player.isPlaying());
        assertTrue(capture.resumePlayMusic());
        assertTrue(player.isPlaying());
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
    public void withoutAPathNothingPlays() {
        assertFalse(capture.startPlayMusic(null, false));
        assertTrue(capture.mMediaCaptureImpl.soundPlayer.player == null);
    }
}
