/*
 * Keeps two one-second sliding windows of timestamps: one for every frame seen and one for the
 * frames kept. A fractional credit decides which frames pass.
 */
package app.livestream.video;

import java.util.ArrayDeque;

/**
 * Drops frames above the target fps, spread evenly, and measures the input and the kept frame
 * rates over the last second.
 */
public class VideoDecimator {
    private final ArrayDeque<Long> input = new ArrayDeque<>();
    private final ArrayDeque<Long> kept = new ArrayDeque<>();
    private int targetFps;
    /**
     * Starts at 1 so that the very first frame is kept.
     */
    private float credit = 1;

    public synchronized void setTargetFps(int fps) {
        targetFps = fps;
    }

    /** Counts a frame arriving at now (ms); true when it is to be kept. */
    public synchronized boolean keepFrame(long now) {
        input.addLast(now);
        trim(input, now);
        trim(kept, now);
        // Say targetFps is 15 and the window holds 30 frames: each frame adds 0.5 credit, so every
        // other frame passes. While the window holds no more frames than the target, each frame
        // adds 1 and all pass. A target of 0 or less keeps every frame.
        if (targetFps > 0) {
            // each frame earns the share of the input rate that the target allows
            credit += (float) targetFps / Math.max(targetFps, input.size());
            if (credit < 1) {
                return false;
            }
            credit -= 1;
        }
        kept.addLast(now);
        return true;
    }

    public synchronized float getInputFrameRate() {
        trim(input, System.currentTimeMillis());
        return input.size();
    }

    public synchronized float getDecimatedFrameRate() {
        trim(kept, System.currentTimeMillis());
        return kept.size();
    }

    private static void trim(ArrayDeque<Long> times, long now) {
        // Drops timestamps that are 1000 ms old or older, so each size is the count over the last
        // second.
        while (!times.isEmpty() && now - times.peekFirst() >= 1000) {
            times.pollFirst();
        }
    }
}
