/*
 * A plain holder of int counters, with no methods or logic. Any field the filler leaves unset
 * reads as zero, so a zero value alone does not show that a counter was measured.
 */
package com.netease.LSMediaCapture;

/**
 * One second of streaming statistics, sent to the app with message 35.
 */
public class Statistics {
    public int videoEncodeFrameRate;
    public int videoEncodeBitRate;
    public int videoEncodeWidth;
    public int videoEncodeHeight;
    public int videoSetFrameRate;
    public int videoSetBitRate;
    public int videoSetWidth;
    public int videoSetHeight;
    public int audioEncodeBitRate;
    public int videoRealSendBitRate;
    public int audioRealSendBitRate;
    public int totalRealSendBitRate;
    public int videoPreProcessTime;
    public int videoEncodeTime;
    public int videoMuxAndSendTime;
    public int audioPreProcessTime;
    public int audioEncodeTime;
    public int audioMuxAndSendTime;
    public int writeFrameTime;
    public int networkLevel;
    public int videoSendBufferQueueCount;
    public int castate;
}
