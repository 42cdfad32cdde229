/*
 * One call when a camera switch ends, carrying whether the switch succeeded.
 */
package app.livestream;

/** Told when a camera switch has ended. */
public interface CaptureCallback {
    void notifyCameraSwitched(boolean switchSuccess);
}
