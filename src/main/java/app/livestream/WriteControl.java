/*
 * Driven in loops by VideoWriteThread and AudioWriteThread, one method each.
 */
package app.livestream;

/** Writes the next encoded sample of each kind to the MP4 file. */
public interface WriteControl {
    void writeVideoMp4();

    void writeAudioMp4();
}
