/*
 * Calls writeAudioMp4 on the control back to back while the volatile running flag holds; the loop
 * itself never waits, so pacing rests on that call.
 */
package app.livestream;

/** Writes encoded audio samples to the MP4 file while running. */
public class AudioWriteThread extends Thread {
    public final WriteControl control;
    public volatile boolean running;

    public AudioWriteThread(WriteControl control) {
        super("AudioWriteThread");
        this.control = control;
    }

    @Override
    public void run() {
        while (running) {
            control.writeAudioMp4();
        }
    }
}
