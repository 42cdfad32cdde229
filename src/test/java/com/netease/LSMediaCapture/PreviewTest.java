/*
 * Tests camera preview through lsMediaCapture: opening and sizing the camera, refusing or fitting
 * sizes, camera controls, per-frame effects and callbacks, format changes while streaming, and
 * teardown. setUp builds a fresh render view on the shared device, and tests read results through
 * the capture's getters, the message recorder, the view's fields and the capture's videoManager.
 * The work runs on other threads, so checks poll with waitFor or wait for a message code with
 * expect.
 */
package com.netease.LSMediaCapture;

import static app.livestream.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.livestream.TestSupport;
import app.livestream.video.VideoManager;

import com.netease.LSMediaCapture.lsMediaCapture.FormatType;
import com.netease.LSMediaCapture.lsMediaCapture.StreamType;
import com.netease.LSMediaCapture.lsMediaCapture.VideoPara;
import com.netease.LSMediaCapture.lsMediaCapture.VideoQuality;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest extends TestSupport {
    private NeteaseView view;

    @Before
    public void setUp() {
        view = new NeteaseView(TestSupport.device());
    }

    private static VideoPara para(int width, int height, int fps) {
        VideoPara para = new VideoPara();
        para.setWidth(width);
        para.setHeight(height);
        para.setFps(fps);
        // The bitrate is fixed; only size and rate vary between tests.
        para.setBitrate(500000);
        return para;
    }

    private VideoManager manager() {
        return capture.mMediaCaptureImpl.videoManager;
    }

    @Test
    public void thePreviewOpensTheCameraAndShowsItsFrames() throws Exception {
        capture.startVideoPreview(view, true, false, VideoQuality.HIGH, true);
        messages.expect(23, 3000);
        // Render and camera rates must both reach 15 within three seconds, and HIGH quality gives
        // a 960x540 camera whose frames the view also gets.
        assertTrue(waitFor(() -> capture.getRenderFps() >= 15 && capture.getCameraFps() >= 15, 3000));
        assertEquals(960, capture.getCameraWidth());
        assertEquals(540, capture.getCameraHeight());
        assertEquals(960, view.frameWidth);
    }

    @Test
    public void anIllegalParaOrAnUnknownSizeIsRefusedOrFitted() throws Exception {
        // A width of 100 is refused with message 7, while 358x182 is not used as is but grows to
        // 360x184.
        capture.startVideoPreviewEx(view, true, false, para(100, 720, 20));
        messages.expect(7, 2000);
        capture.startVideoPreviewEx(view, true, false, para(358, 182, 15));
        assertTrue(waitFor(() -> capture.getCameraWidth() == 360 && capture.getCameraHeight() == 184, 3000));
        // this camera previews 640x480 at most, so 1080p runs at 720p
        capture.startVideoPreview(view, false, false, VideoQuality.HD1080P, true);
        assertTrue(waitFor(() -> capture.getCameraWidth() == 1280 && capture.getCameraHeight() == 720, 3000));
    }

    @Test
    public void cameraControlsReachTheCamera() throws Exception {
        capture.startVideoPreview(view, true, false, VideoQuality.MEDIUM, false);
        messages.expect(23, 3000);
        // The first flash request only yields message 34; after switchCamera reports true in
        // message 30, the same request turns the flash on.
        capture.setCameraFlashPara(true);
        messages.expect(34, 2000);
        capture.switchCamera();
        assertEquals(true, messages.expect(30, 2000));
        capture.setCameraFlashPara(true);
        assertTrue(manager().cameraCapturer.flashOn);
        capture.setCameraZoomPara(5);
        assertEquals(5, capture.getCameraZoomValue());
        assertEquals(CameraVideoCapturer.MAX_ZOOM, capture.getCameraMaxZoomValue());
        // An exposure of 99 is clamped to the maximum.
        capture.setExposureCompensation(99);
        assertEquals(capture.getMaxExposureCompensation(), capture.getExposureCompensation());
        assertTrue(capture.getMinExposureCompensation() < 0);
        capture.setCameraFocus();
        capture.setCameraAutoFocus(false);
        assertEquals(1, manager().cameraCapturer.focusRequests);
        assertFalse(manager().cameraCapturer.autoFocus);
        // With a 1x1 view a configuration change still lays the content out 480 wide and reaches
        // the capturer once.
        view.setSize(1, 1);
        capture.onConfigurationChanged();
        assertEquals(480, view.contentWidth);
        assertEquals(1, manager().cameraCapturer.configurationChanges);
    }

    @Test
    public void mirrorsEffectsAndTheRawCallbackSeeEachFrame() throws Exception {
        capture.startVideoPreviewEx(view, true, false, para(360, 180, 10));
        messages.expect(23, 3000);
        // The preview is stopped first, yet the GL thread still takes posted work and the frame
        // fed below still reaches the effects, the callback and the view.
        capture.stopVideoPreview();
        assertTrue(waitFor(() -> capture.getRenderFps() == 0, 3000));
        AtomicReference<String> ranOn = new AtomicReference<>();
        assertTrue(capture.postOnGLThread(() -> ranOn.set(Thread.currentThread().getName())));
        assertTrue(waitFor(() -> "VideoFrameThread".equals(ranOn.get()), 2000));
        Bitmap mark = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        capture.setWaterMarkPara(mark, VideoEffect.Rect.rightTop, 1, 2);
        capture.setDynamicWaterMarkPara(new Bitmap[]{mark}, 3, 4, 5, true);
        capture.setGraffitiPara(mark, 6, 7);
        capture.setWaterPreview(false);
        capture.setGraffitiPreview(false);
        capture.setFilterType(VideoEffect.FilterType.nature);
        capture.setFilterStrength(0.5f);
        capture.setBeautyLevel(3);
        capture.setVideoMirror(true);
        capture.setPreviewMirror(true);
        AtomicReference<byte[]> raw = new AtomicReference<>();
        capture.setCaptureRawDataCB((data, width, height) -> raw.set(data));
        capture.enableScreenShot();

        // a frame whose first row runs 0..359
        byte[] frame = new byte[360 * 180 * 3 / 2];
        for (int x = 0; x < 360; x++) {
            frame[x] = (byte) x;
        }
        // Feeding the observer directly runs one frame through the pipeline without a camera.
        manager().cameraCapturer.observer.onFrameCaptured(frame, 360, 180);
        Bitmap shot = (Bitmap) messages.expect(37, 3000);
        assertEquals(360, shot.getWidth());
        assertEquals(180, shot.getHeight());
        // With video mirror on the raw callback sees the row flipped: 359 comes first and 0 last.
        assertEquals((byte) 359, raw.get()[0]);
        assertEquals((byte) 0, raw.get()[359]);
        // the frame thread shows the frame after it posts the screenshot
        assertTrue(waitFor(() -> view.frame == frame, 2000));
        assertTrue(view.mirror);
        assertFalse(view.waterMarkShown || view.graffitiShown);
        assertTrue(view.dynamicWaterMarkShown);
        VideoEffect effect = manager().videoEffect;
        assertEquals(VideoEffect.Rect.rightTop, effect.waterMarkRect);
        // The dynamic watermark, given no rect, sits at leftTop, and videoFps follows the
        // preview's 10.
        assertEquals(VideoEffect.Rect.leftTop, effect.dynamicWaterMarkRect);
        assertEquals(10, effect.videoFps);
        assertSame(mark, effect.graffiti);
        assertEquals(VideoEffect.FilterType.nature, effect.filterType);
        assertEquals(0.5f, effect.filterStrength, 0);
        assertEquals(3, effect.beautyLevel);
        assertTrue(effect.drawnFrames > 0);
    }

    @Test
    public void aFormatChangeRestartsTheCameraAndAnotherWithinThreeSecondsOfStreamingIsDropped() throws Exception {
        capture.startVideoPreview(view, true, false, VideoQuality.MEDIUM, true);
        messages.expect(23, 3000);
        assertTrue(capture.initLiveStream(TestSupport.para(StreamType.VIDEO, FormatType.RTMP), TestSupport.pushUrl()));
        capture.startLiveStreaming();
        messages.expect(24, 3000);
        // The SUPER change restarts the camera at 1280x720; the Ex change right after, within
        // three seconds of streaming start, is dropped, so the native stats at indices 6 and 7
        // also read 1280x720.
        capture.changeCaptureFormat(VideoQuality.SUPER, true);
        capture.changeCaptureFormatEx(para(480, 360, 20));
        assertTrue(waitFor(() -> capture.getCameraWidth() == 1280 && capture.getCameraHeight() == 720, 3000));
        int[] stats = new int[23];
        lsMediaNative.GetStaticsData(stats);
        assertArrayEquals(new int[]{1280, 720}, new int[]{stats[6], stats[7]});
        // The pause gives a dropped change time to show up had it been applied late.
        Thread.sleep(300);
        assertEquals(1280, capture.getCameraWidth());
    }

    @Test
    public void stopAndDestroyEndThePreview() throws Exception {
        capture.startVideoPreview(view, true, false, VideoQuality.MEDIUM, true);
        messages.expect(23, 3000);
        capture.stopVideoPreview();
        assertTrue(waitFor(() -> capture.getRenderFps() == 0, 2000));
        capture.destroyVideoPreview();
        // After destroy, format changes and zoom are ignored, every getter reads zero and nothing
        // can be posted to the GL thread.
        capture.changeCaptureFormatEx(para(480, 360, 20));
        capture.setCameraZoomPara(3);
        assertEquals(0, capture.getCameraZoomValue());
        assertEquals(0, capture.getCameraWidth());
        assertEquals(0, capture.getCameraFps(), 0);
        assertFalse(capture.postOnGLThread(() -> { }));
    }
}
