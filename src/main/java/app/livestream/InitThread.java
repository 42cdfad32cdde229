package app.livestream;

public class InitThread extends Thread {

    public final MediaCaptureImpl mediaCapture;

    public InitThread(MediaCaptureImpl mediaCapture){
        this.mediaCapture = mediaCapture;
    }

    /**
     * location keeps its previous value when deviceUtil is null or getCurrentLocation throws.
     */
    @Override
    public void run() {
        try {
            if (mediaCapture.deviceUtil != null) {
                mediaCapture.location = mediaCapture.deviceUtil.getCurrentLocation();
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
