/*
 * Calls sendVideoPacket on the control back to back while the volatile running flag holds; the
 * loop itself never waits, so pacing rests on that call.
 */
package app.livestream;

/** Sends encoded video packets while running. */
public class VideoSendThread extends Thread {
    public final PacketSendControl control;
    public volatile boolean running;

    public VideoSendThread(PacketSendControl control) {
        super("VideoSendThread");
        this.control = control;
    }

    @Override
    public void run() {
        while (running) {
            control.sendVideoPacket();
        }
    }
}
