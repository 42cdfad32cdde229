/*
 * Adapts the camera capturer's switch callbacks. Each outcome is logged and passed to the owning
 * MediaCaptureImpl as true or false.
 */
package app.livestream.video;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

/**
 * Reports the end of a camera switch to the capture.
 */
public class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {
    public final VideoManager videoManager;

    public CameraSwitchListener(VideoManager videoManager) {
        this.videoManager = videoManager;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        lsLogUtil.instance().i("VideoManager", "switchCamera done, front: " + isFrontCamera);
        // videoManager.owner must be set before any switch finishes, because it is read here
        // without a null check.
        videoManager.owner.notifyCameraSwitched(true);
    }

    @Override
    public void onCameraSwitchError(String error) {
        lsLogUtil.instance().e("VideoManager", "switchCamera error: " + error);
        videoManager.owner.notifyCameraSwitched(false);
    }
}
