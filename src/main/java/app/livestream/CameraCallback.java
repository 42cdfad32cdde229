/*
 * Two outcome calls: one for when the camera opened, one for when it did not.
 */
package app.livestream;

/** Told whether the camera opened. */
public interface CameraCallback {
    void onOpenCameraSuccess();

    void onOpenCameraError();
}
