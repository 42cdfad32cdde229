/*
 * A single method; what object holds depends on the message number.
 */
package com.netease.LSMediaCapture;

/**
 * Implemented by the app to receive the library's numbered messages.
 */
public interface lsMessageHandler {
    void handleMessage(int msg, Object object);
}
