/*
 * Checks VideoDecimator's dropping of frames against a target rate, using timestamps in the recent
 * past.
 */
package app.livestream.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VideoDecimatorTest {

    @Test
    public void framesAboveTheTargetAreDroppedEvenly() {
        VideoDecimator decimator = new VideoDecimator();
        decimator.setTargetFps(15);
        // Frames start two seconds back at 30 fps, i * 1000 / 30 ms apart (0, 33, 66...); from
        // frame 30 on, keep and drop must alternate, so 15 of the last 30 survive a 15 fps target.
        long start = System.currentTimeMillis() - 2000;
        int kept = 0;
        boolean previousKept = false;
        for (int i = 0; i < 60; i++) {
            boolean keep = decimator.keepFrame(start + i * 1000 / 30);
            if (i >= 30) {
                assertTrue("frame " + i, keep != previousKept);
                kept += keep ? 1 : 0;
            }
            previousKept = keep;
        }
        assertEquals(15, kept);
    }

    @Test
    public void framesAtOrBelowTheTargetAreAllKept() {
        VideoDecimator decimator = new VideoDecimator();
        decimator.setTargetFps(20);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            // Ten frames 100 ms apart, the last at now, make 10 fps, under the 20 fps target, so
            // all pass and both rates read 10.
            assertTrue(decimator.keepFrame(now - 900 + i * 100));
        }
        assertEquals(10, decimator.getInputFrameRate(), 0);
        assertEquals(10, decimator.getDecimatedFrameRate(), 0);
    }
}
