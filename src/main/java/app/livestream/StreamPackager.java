/*
 * Uses owner both as the target and as an on switch: stop clears it, and after that every frame is
 * dropped and counted. sendYUVData and stop share the object's lock, so a frame being passed to
 * VideoCapture finishes before stop logs the counts. The first accepted frame sets the owner's
 * liveReady, which keeps the start message to one.
 */
package app.livestream;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture.StreamType;
import com.netease.LSMediaCapture.lsMediaNative;

/**
 * Hands raw video frames to the native engine. Frames are dropped and counted while paused, and
 * after stop.
 */
public class StreamPackager {
    public MediaCaptureImpl owner;
    public volatile boolean paused = false;
    public int sentFrames = 0;
    public int droppedFrames = 0;

    /**
     * A nonzero InitVideo result becomes -5 for the owner; with no owner set, it goes unreported.
     */
    public void init(int bitrate, int fps, int qosLevel, int qosEncodeMode, boolean useSecureUrl) {
        int ret = lsMediaNative.InitVideo(bitrate, fps, qosLevel, qosEncodeMode, useSecureUrl);
        if (ret != 0 && owner != null) {
            owner.handleVideoError(-5);
        }
    }

    /**
     * Returns the engine's code for the frame, 0 when it was taken or dropped. The first frame
     * sent marks the stream live, and tells the app so once audio has started too (AV) or at
     * once (VIDEO).
     */
    public synchronized int sendYUVData(byte[] data, int width, int height) {
        MediaCaptureImpl capture = owner;
        // Dropped frames return 0 like accepted ones, so the result cannot tell them apart.
        if (paused || capture == null) {
            droppedFrames++;
            return 0;
        }
        int ret = lsMediaNative.VideoCapture(data, width, height);
        // sentFrames grows only on a 0 result. In AV with startFinished still false, liveReady is
        // set here but no message is sent.
        if (ret == 0 && ++sentFrames == 1 && !capture.liveReady) {
            capture.liveReady = true;
            StreamType type = capture.liveStreamingPara.getStreamType();
            if (type == StreamType.VIDEO || type == StreamType.AV && capture.startFinished) {
                capture.sendHandlerMessage(MediaCaptureImpl.LIVESTREAMING_FINISHED, "Start livestreaming Finished");
            }
        }
        return ret;
    }

    public synchronized void stop() {
        lsLogUtil.instance().i("StreamPackager", "stop, frames sent: " + sentFrames + " dropped: " + droppedFrames);
        owner = null;
    }
}
