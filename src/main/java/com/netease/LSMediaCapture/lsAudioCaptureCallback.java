/*
 * A single method that the app implements; it returns nothing to the library.
 */
package com.netease.LSMediaCapture;

/**
 * Implemented by the app to receive each captured PCM buffer before it is encoded.
 */
public interface lsAudioCaptureCallback {
    void handleAudioFrame(byte[] data, int length);
}
