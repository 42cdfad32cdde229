/*
 * Calls lsMediaNative.AudioEncode back to back while the volatile running flag holds, passes every
 * negative result to the owner's handleAudioError and ignores the rest; clearing running ends the
 * loop after the current call.
 */
package app.livestream;

import com.netease.LSMediaCapture.lsMediaNative;

/** Encodes captured audio buffers while running. */
public class AudioEncodeThread extends Thread {
    public final MediaCaptureImpl owner;
    public volatile boolean running;

    public AudioEncodeThread(MediaCaptureImpl owner) {
        super("AudioEncodeThread");
        this.owner = owner;
    }

    @Override
    public void run() {
        while (running) {
            int ret = lsMediaNative.AudioEncode();
            if (ret < 0) {
                owner.handleAudioError(ret);
            }
        }
    }
}
