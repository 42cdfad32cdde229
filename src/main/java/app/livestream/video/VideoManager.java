/*
 * Owns the camera capturer, a single frame thread and the per-frame pipeline, and reports camera
 * events to the owning MediaCaptureImpl. Camera callbacks only post work, so frames are processed
 * one at a time on the frame thread, in the order they arrive. Settings changed from other threads
 * are volatile fields, read once per frame. lastFrame and its size are shared state: they let
 * BackgroundThread keep resending a picture after the camera is released.
 */
package app.livestream.video;

import app.livestream.MediaCaptureImpl;
import app.livestream.StreamPackager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.LSMediaCapture.video.VideoCallback;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

/**
 * Runs the camera preview. Each camera frame is handled on the frame thread: decimated to fps,
 * mirrored when videoMirror, drawn on by the effect, given to videoCallback, turned into the
 * screenshot asked for, shown on videoView and handed to the packager (unless the app brings its
 * own video frames).
 */
public class VideoManager {
    /**
     * Message number passed to owner.sendHandlerMessage along with the screenshot bitmap.
     */
    private static final int GET_SCREEN_SHOT_FINISHED = 39;

    public MediaCaptureImpl owner;
    public boolean fixedRatio = true;
    public CameraVideoCapturer cameraCapturer;
    public VideoEffect videoEffect = new VideoEffect();
    public NeteaseView videoView;
    public int viewWidth, viewHeight;
    public int width, height, fps;
    public volatile int cameraWidth, cameraHeight;
    public final boolean hardwareEncode;
    public volatile StreamPackager packager;
    public final VideoDecimator decimator = new VideoDecimator();
    public volatile VideoCallback videoCallback;
    public volatile boolean showWaterMark = true;
    public volatile boolean showDynamicWaterMark = true;
    public volatile boolean showGraffiti = true;
    public volatile boolean videoMirror = false;
    public volatile boolean previewMirror = false;
    /**
     * One-shot flag: the next kept frame turns it back off after producing the bitmap.
     */
    public volatile boolean screenShotEnabled = false;
    public BackgroundThread backgroundThread;

    private final HandlerThread frameThread = new HandlerThread("VideoFrameThread");
    private final Handler frameHandler;
    /**
     * Holds the last processed frame, written on the frame thread and read by BackgroundThread.
     */
    private volatile byte[] lastFrame;
    private volatile int lastWidth, lastHeight;

    public VideoManager(Context context, boolean hardwareEncode, boolean frontCamera) {
        this.hardwareEncode = hardwareEncode;
        // The thread must be running before getLooper is called, or there is no looper to bind the
        // handler to.
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
        // owner must be assigned before capture starts, because the observer calls it without a
        // null check.
        cameraCapturer = new CameraVideoCapturer(frontCamera, new CameraVideoCapturer.CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                if (success) {
                    owner.onOpenCameraSuccess();
                } else {
                    owner.onOpenCameraError();
                }
            }

            @Override
            public void onFrameCaptured(final byte[] nv21, final int width, final int height) {
                // Only the posting happens on the camera's thread; the buffer reference is handed
                // over as it is.
                frameHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFrame(nv21, width, height);
                    }
                });
            }
        });
    }

    public void setPreviewView(NeteaseView view) {
        videoView = view;
    }

    /** The size and rate asked of the camera; the view shows frames of that size. */
    public void setCaptureSize(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        // Frames that arrive faster than fps are thinned by the decimator, not by the camera.
        decimator.setTargetFps(fps);
        viewWidth = width;
        viewHeight = height;
        if (videoView != null) {
            videoView.setSize(width, height);
        }
    }

    public void stopCapture() {
        cameraCapturer.stopCapture();
    }

    /** Stops the camera and the background frames. */
    public void releaseCapture() {
        BackgroundThread thread = backgroundThread;
        if (thread != null) {
            thread.running = false;
            // The interrupt wakes the thread from its sleep, so it exits at once instead of after
            // one more interval.
            thread.interrupt();
            backgroundThread = null;
        }
        cameraCapturer.stopCapture();
    }

    public void destroy() {
        releaseCapture();
        // quitSafely lets the frames already due on the queue finish before the looper stops; any
        // later post is ignored.
        frameThread.quitSafely();
        packager = null;
        videoView = null;
    }

    public void setFilterType(VideoEffect.FilterType filterType) {
        videoEffect.setFilterType(filterType);
    }

    public void setFilterStrength(float strength) {
        videoEffect.setFilterStrength(strength);
    }

    public void setBeautyLevel(int level) {
        videoEffect.setBeautyLevel(level);
    }

    /** Frames the camera delivered in the last second. */
    public float getCameraFps() {
        return decimator.getInputFrameRate();
    }

    /**
     * Runs action on the frame thread after any frames queued before it. Returns false once the
     * looper has quit.
     */
    public boolean postRunnable(Runnable action) {
        return frameHandler.post(action);
    }

    private void onFrame(byte[] nv21, int width, int height) {
        cameraWidth = width;
        cameraHeight = height;
        if (!decimator.keepFrame(System.currentTimeMillis())) {
            return;
        }
        // Mirroring allocates a new array, so the camera buffer nv21 itself is never flipped.
        byte[] frame = videoMirror ? mirror(nv21, width, height) : nv21;
        videoEffect.drawFrame(frame, width, height);
        VideoCallback callback = videoCallback;
        if (callback != null) {
            callback.onVideoCapture(frame, width, height);
        }
        if (screenShotEnabled) {
            owner.sendHandlerMessage(GET_SCREEN_SHOT_FINISHED, toBitmap(frame, width, height));
            screenShotEnabled = false;
        }
        NeteaseView view = videoView;
        if (view != null) {
            // The preview is given nv21, the camera's own buffer. It differs from frame only when
            // videoMirror made a copy, and previewMirror decides its flip.
            view.render(nv21, width, height, previewMirror, showWaterMark, showDynamicWaterMark, showGraffiti);
        }
        lastWidth = width;
        lastHeight = height;
        lastFrame = frame;
        // a custom video source brings its own frames; the camera only previews
        if (owner.videoSourceMode != 2) {
            send(frame, width, height);
        }
    }

    private void send(byte[] frame, int width, int height) {
        // Read once into a local, so a destroy that clears packager mid-call cannot cause a null
        // dereference.
        StreamPackager streamPackager = packager;
        if (streamPackager != null) {
            int ret = streamPackager.sendYUVData(frame, width, height);
            if (ret != 0) {
                owner.handleVideoError(ret);
            }
        }
    }

    /** Flips an NV21 frame left to right, keeping each V/U pair in order. */
    static byte[] mirror(byte[] src, int width, int height) {
        // Expects an even width and at least width * height * 3 / 2 bytes: a full luma plane, then
        // height / 2 interleaved chroma rows.
        byte[] dst = new byte[src.length];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // Luma rows are reversed byte by byte; at width 4, x 0 takes the byte from x 3.
                dst[row + x] = src[row + width - 1 - x];
            }
        }
        for (int y = 0; y < height / 2; y++) {
            int row = width * height + y * width;
            for (int x = 0; x < width; x += 2) {
                // Chroma moves in two-byte pairs. At width 4 the pair at 2..3 lands at 0..1, and V
                // stays before U.
                dst[row + x] = src[row + width - 2 - x];
                dst[row + x + 1] = src[row + width - 1 - x];
            }
        }
        return dst;
    }

    static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // One V/U pair serves a 2x2 block of pixels. x & ~1 picks the start of the pair (x
                // 5 becomes 4), and y / 2 picks the chroma row.
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // In NV21, V comes before U. The weights are the usual YUV-to-RGB ones, and alpha
                // is always fully opaque.
                argb[y * width + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // The cast truncates before clamping, so 255.9 becomes 255 and -3.2 becomes -3, then 0.
        return Math.max(0, Math.min(255, (int) value));
    }

    /** While the camera is released, hands the last frame on at fps. */
    public class BackgroundThread extends Thread {
        /**
         * The constructor leaves this false, so it must be set true before start, or run returns
         * at once.
         */
        public volatile boolean running;
        private final int fps;

        public BackgroundThread(int fps) {
            super("VideoBackgroundThread");
            this.fps = fps;
        }

        @Override
        public void run() {
            // This is integer division: fps 15 gives 66 ms, or about 15 sends a second plus the
            // time each send takes. An fps of 0 or below is treated as 1.
            long interval = 1000 / Math.max(fps, 1);
            while (running) {
                byte[] frame = lastFrame;
                if (frame != null) {
                    send(frame, lastWidth, lastHeight);
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread even if running is still true.
                    return;
                }
            }
        }
    }
}
