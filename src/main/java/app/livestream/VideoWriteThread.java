/*
 * Calls writeVideoMp4 on the control back to back while the volatile running flag holds; the loop
 * itself never waits, so pacing rests on that call.
 */
package app.livestream;

/** Writes encoded video samples to the MP4 file while running. */
public class VideoWriteThread extends Thread {
    public final WriteControl control;
    public volatile boolean running;

    public VideoWriteThread(WriteControl control) {
        super("VideoWriteThread");
        this.control = control;
    }

    @Override
    public void run() {
        while (running) {
            control.writeVideoMp4();
        }
    }
}
