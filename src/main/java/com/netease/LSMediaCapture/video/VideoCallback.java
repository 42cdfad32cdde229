/*
 * Hands each raw frame's bytes and dimensions to the app through one method.
 */
package com.netease.LSMediaCapture.video;

/**
 * Implemented by the app to receive each camera frame (NV21) before it is encoded.
 */
public interface VideoCallback {
    void onVideoCapture(byte[] data, int width, int height);
}
