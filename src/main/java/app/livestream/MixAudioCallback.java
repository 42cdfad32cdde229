/*
 * Keeps the capture it is given for SoundPlayer's playback callbacks; it declares no methods here.
 */
package app.livestream;

/** Lets SoundPlayer tell the capture when the music has ended. */
public class MixAudioCallback implements SoundPlayer.PlaybackCallback {
    public final MediaCaptureImpl mediaCapture;

    public MixAudioCallback(MediaCaptureImpl mediaCapture) {
        this.mediaCapture = mediaCapture;
    }
}
