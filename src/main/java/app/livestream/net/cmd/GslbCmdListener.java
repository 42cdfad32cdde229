/*
 * Callback pair that GslbCmdSender.sendGslbCmd calls around its one POST.
 */
package app.livestream.net.cmd;

/**
 * Told when a server command is sent and when it has finished, whether it worked or not.
 */
public interface GslbCmdListener {
    void onStart();

    void onFinish();
}
