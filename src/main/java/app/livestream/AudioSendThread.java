/*
 * Calls sendAudioPacket on the control back to back while the volatile running flag holds; the
 * loop itself never waits, so pacing rests on that call.
 */
package app.livestream;

/** Sends encoded audio packets while running. */
public class AudioSendThread extends Thread {
    public final PacketSendControl control;
    public volatile boolean running;

    public AudioSendThread(PacketSendControl control) {
        super("AudioSendThread");
        this.control = control;
    }

    @Override
    public void run() {
        while (running) {
            control.sendAudioPacket();
        }
    }
}
