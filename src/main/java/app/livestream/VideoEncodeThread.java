/*
 * Loops on lsMediaNative.VideoEncode while the volatile running flag holds: a positive result
 * flushes the owner's custom data, a negative one goes to handleVideoError, and 0 does nothing.
 */
package app.livestream;

import com.netease.LSMediaCapture.lsMediaNative;

/**
 * Encodes captured frames while running, waiting at most one frame interval for each. The custom
 * data queue is flushed after every encoded frame, so its items ride on the next ones.
 */
public class VideoEncodeThread extends Thread {
    public final MediaCaptureImpl owner;
    public final int fps;
    public volatile boolean running;

    public VideoEncodeThread(MediaCaptureImpl owner, int fps) {
        super("VideoEncodeThread");
        this.owner = owner;
        this.fps = fps;
    }

    @Override
    public void run() {
        // Integer interval: 25 fps waits 40 ms and 30 fps waits 33 ms, while a zero or negative
        // fps falls back to 50 ms.
        int waitMs = fps > 0 ? 1000 / fps : 50;
        while (running) {
            int ret = lsMediaNative.VideoEncode(waitMs);
            if (ret > 0) {
                owner.flushCustomData();
            } else if (ret < 0) {
                owner.handleVideoError(ret);
            }
        }
    }
}
