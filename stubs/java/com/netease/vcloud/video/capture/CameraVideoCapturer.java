// Stand-in for the camera device (outside code that cannot be had here).
package com.netease.vcloud.video.capture;

import java.util.Arrays;

/**
 * Stand-in for the camera device. startCapture reports the camera open and then delivers blank
 * (black) NV21 frames of the asked size at the asked rate from its own thread. Zoom, flash,
 * exposure and focus are kept as values within fixed ranges; the front camera has no flash.
 */
public class CameraVideoCapturer {
    public interface CapturerObserver {
        void onCapturerStarted(boolean success);

        void onFrameCaptured(byte[] nv21, int width, int height);
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    public static final int MAX_ZOOM = 10;
    public static final int MIN_EXPOSURE = -4;
    public static final int MAX_EXPOSURE = 4;
    /** setFlash's answer when the camera has no flash */
    public static final int FLASH_NOT_SUPPORTED = 2;

    public final CapturerObserver observer;
    public volatile boolean frontCamera;
    public boolean supportedSizeRatio;
    public int width, height, fps;
    public int zoom;
    public boolean flashOn;
    public int exposure;
    public boolean autoFocus = true;
    public int focusRequests;
    public int configurationChanges;

    private volatile Thread captureThread;

    public CameraVideoCapturer(boolean frontCamera, CapturerObserver observer) {
        this.frontCamera = frontCamera;
        this.observer = observer;
    }

    public void setSupportedSizeRatio(boolean fixedRatio) {
        supportedSizeRatio = fixedRatio;
    }

    public synchronized void startCapture(final int width, final int height, final int fps) {
        stopCapture();
        this.width = width;
        this.height = height;
        this.fps = fps;
        if (width <= 0 || height <= 0 || fps <= 0) {
            observer.onCapturerStarted(false);
            return;
        }
        captureThread = new Thread("CameraThread") {
            @Override
            public void run() {
                observer.onCapturerStarted(true);
                long next = System.currentTimeMillis();
                while (captureThread == this) {
                    // Frames are made here rather than read from a camera: the Y plane stays 0 and
                    // the interleaved chroma bytes are set to 128, which is black in NV21, where a
                    // real capturer would pass on the device's image.
                    byte[] frame = new byte[width * height * 3 / 2];
                    Arrays.fill(frame, width * height, frame.length, (byte) 128);
                    observer.onFrameCaptured(frame, width, height);
                    next += 1000 / fps;
                    try {
                        Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        captureThread.start();
    }

    public synchronized void stopCapture() {
        Thread thread = captureThread;
        captureThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Restarts a running capture at the new format. */
    public synchronized void changeCaptureFormat(int width, int height, int fps) {
        if (captureThread != null) {
            startCapture(width, height, fps);
        }
    }

    public synchronized void switchCamera(CameraSwitchHandler handler) {
        frontCamera = !frontCamera;
        if (captureThread != null) {
            startCapture(width, height, fps);
        }
        handler.onCameraSwitchDone(frontCamera);
    }

    public void setZoom(int factor) {
        zoom = Math.max(0, Math.min(MAX_ZOOM, factor));
    }

    public int getCurrentZoom() {
        return zoom;
    }

    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    public int setFlash(boolean on) {
        if (frontCamera) {
            return FLASH_NOT_SUPPORTED;
        }
        flashOn = on;
        return 0;
    }

    public void setExposureCompensation(int value) {
        exposure = Math.max(MIN_EXPOSURE, Math.min(MAX_EXPOSURE, value));
    }

    public int getExposureCompensation() {
        return exposure;
    }

    public int getMaxExposureCompensation() {
        return MAX_EXPOSURE;
    }

    public int getMinExposureCompensation() {
        return MIN_EXPOSURE;
    }

    public void setFocus() {
        focusRequests++;
    }

    public void setAutoFocus(boolean auto) {
        autoFocus = auto;
    }

    public void onConfigurationChanged() {
        configurationChanges++;
    }
}
