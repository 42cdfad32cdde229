/*
 * Driven in loops by VideoSendThread and AudioSendThread, one method each.
 */
package app.livestream;

/** Sends the next encoded packet of each kind. */
public interface PacketSendControl {
    void sendVideoPacket();

    void sendAudioPacket();
}
