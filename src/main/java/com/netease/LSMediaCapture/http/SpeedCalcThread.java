/*
 * A thread around the given test Runnable, plus two volatile fields that the test and stopCalc
 * share.
 */
package com.netease.LSMediaCapture.http;

import java.io.IOException;
import java.net.Socket;

/**
 * Runs one speed test; stopCalc ends it early, closing the upload under way.
 */
public class SpeedCalcThread extends Thread {
    public enum SpeedCalcFunc {
        SPEED_CALC_FUNC_FILEUPLOAD
    }

    public volatile boolean stopped = false;
    public volatile Socket socket;

    public SpeedCalcThread(Runnable test) {
        super(test, "SpeedCalcThread");
    }

    public void stopCalc() {
        // The flag is set before the socket is closed, so a test woken by the close already sees
        // it. The test must store its socket in this field for the close to reach it.
        stopped = true;
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }
}
