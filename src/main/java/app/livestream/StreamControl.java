/*
 * Takes error codes by side; AudioRecorder reports its audio failures through this interface.
 */
package app.livestream;

/** Told of audio and video errors by their codes. */
public interface StreamControl {
    void handleAudioError(int result);

    void handleVideoError(int result);
}
