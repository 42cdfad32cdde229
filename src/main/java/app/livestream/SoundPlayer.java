/*
 * Plays a local audio file through a MediaPlayer on the music stream, looping when asked. start
 * replaces any previous player, prepares it asynchronously and starts playback from the prepared
 * callback. On completion it posts MIX_AUDIO_FINISHED through the MixAudioCallback's mediaCapture,
 * when a callback is set.
 */
package app.livestream;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class SoundPlayer {
    public MediaPlayer player;
    public String path;
    public boolean looping;
    public PlaybackCallback playbackListener;
    /**
     * Set by the first error-driven restart and never cleared in this class, so an instance
     * retries at most once.
     */
    public boolean restarted;

    /**
     * 从本地播放音效
     *
     * @param path   本地音效路径
     * @param repeat 是否循环播放
     */
    public SoundPlayer(String path, boolean repeat) {
        this.path = path;
        this.looping = repeat;
    }

    public interface PlaybackCallback {
    }

    /**
     * 开始播放
     *
     * @return 是否成功
     */
    public boolean start() {
        // A null path fails without releasing or changing an existing player.
        if (path == null) {
            return false;
        }

        // Each call builds a new MediaPlayer and releases the one before it. The error handler
        // below calls this method again once; a source that fails again is given up.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    player.start();
                }
            });
            player.setLooping(looping);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // playbackListener must be a MixAudioCallback, since it is cast to reach its
                    // mediaCapture.
                    if (playbackListener != null) {
                        ((MixAudioCallback) playbackListener).mediaCapture.sendHandlerMessage(
                                MediaCaptureImpl.MIX_AUDIO_FINISHED, "Mix Audio Finished");
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    if (player != null && player.isPlaying()) {
                        player.seekTo(0);
                    } else if (!restarted) {
                        restarted = true;
                        start();
                    }
                    // Returning false makes MediaPlayer also call the completion listener, so an
                    // error posts the finished message as well.
                    return false;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing and clearing here means no half-set-up player is kept after setDataSource
            // or setup fails.
            player.release();
            player = null;
            return false;
        }
    }
}
