// Stand-in for the native media engine (outside code that cannot be had here).
package com.netease.LSMediaCapture;

import com.netease.LSMediaCapture.muxer.MediaMuxerCore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native media engine behind this JNI class; the device's codecs and the RTMP
 * sender cannot be had here. It writes the SDK log to the file SetLogLevel names. Raw audio and
 * video pass through small bounded queues (capture, then encode, then send and MP4); encoding
 * cuts a frame to the size its set bitrate allows, sending only counts the bytes (no RTMP), and
 * MP4 samples go to the MediaMuxerCore set by SetMuxer. GetStaticsData reports what really
 * passed since its previous call (about a second), so the statistics follow the input.
 */
public class lsMediaNative {
    private static final int QUEUE_SIZE = 8;
    // statistics counters
    private static final int CAPTURED = 0, ENCODED_FRAMES = 1, VIDEO_BYTES = 2, AUDIO_BYTES = 3,
            VIDEO_SENT = 4, AUDIO_SENT = 5;
    // stages timed: video pre-process, encode, mux and send; audio the same; MP4 write
    private static final int STAGES = 7;
    private static final long[] counters = new long[6];
    private static final long[] stageNanos = new long[STAGES];
    private static final long[] stageCalls = new long[STAGES];

    private static final class Sample {
        final byte[] data;
        final long pts;
        final int width, height;

        Sample(byte[] data, long pts, int width, int height) {
            this.data = data;
            this.pts = pts;
            this.width = width;
            this.height = height;
        }
    }

    private static final BlockingQueue<Sample> videoRaw = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private static final BlockingQueue<Sample> videoSend = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private static final BlockingQueue<Sample> videoMp4 = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private static final BlockingQueue<Sample> audioRaw = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private static final BlockingQueue<Sample> audioSend = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private static final BlockingQueue<Sample> audioMp4 = new ArrayBlockingQueue<>(QUEUE_SIZE);

    /** Every custom data payload handed over, in order. */
    public static final List<String> customDataSent = new CopyOnWriteArrayList<>();

    private static FileOutputStream logFile;
    private static boolean logDebug;
    /** The level changeLogLevel was given. */
    public static volatile int logLevel;

    private static volatile MediaMuxerCore muxer;
    private static volatile String outputUrl;
    private static volatile int formatType;
    private static volatile long startTime = System.currentTimeMillis();
    private static volatile long statsTime = startTime;
    private static volatile long lastTimestamp;
    private static volatile long serverOffset;
    private static volatile boolean absoluteTime;
    private static volatile boolean timestampPassthrough;
    private static volatile String pendingCustomData;
    private static volatile int setWidth, setHeight, setFps, setBitrate, encodeWidth, encodeHeight;
    private static volatile int sampleRate, channels, audioBitrate, bitsPerSample;
    private static volatile boolean audioInited;

    // ---- log

    /** Opens the log file, appending; it stays open, as a native logger's would. */
    public static synchronized void SetLogLevel(boolean debug, String path) {
        logDebug = debug;
        try {
            if (logFile != null) {
                logFile.close();
            }
            logFile = new FileOutputStream(path, true);
        } catch (IOException e) {
            logFile = null;
            System.out.println("open log failed: " + e);
        }
    }

    public static void changeLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void writeLog(String message) {
        if (logFile == null) {
            return;
        }
        try {
            logFile.write(message.getBytes());
            logFile.flush();
        } catch (IOException e) {
            System.out.println("writeLog failed: " + e);
        }
        if (logDebug) {
            System.out.print(message);
        }
    }

    // ---- engine

    public static int InitAll() {
        reset();
        return 0;
    }

    public static int UnInitAll() {
        reset();
        muxer = null;
        return 0;
    }

    private static void reset() {
        for (BlockingQueue<Sample> queue : Arrays.asList(videoRaw, videoSend, videoMp4, audioRaw, audioSend, audioMp4)) {
            queue.clear();
        }
        synchronized (counters) {
            Arrays.fill(counters, 0);
            Arrays.fill(stageNanos, 0);
            Arrays.fill(stageCalls, 0);
        }
        outputUrl = null;
        audioInited = false;
        setWidth = setHeight = setFps = setBitrate = encodeWidth = encodeHeight = 0;
        startTime = statsTime = System.currentTimeMillis();
        lastTimestamp = 0;
        pendingCustomData = null;
    }

    /**
     * Opens the output; returns the push server's IP, the loopback address for MP4 alone, or ""
     * when the URL is not rtmp:// or its host does not resolve.
     */
    public static String InitOutMedia(String url, int format, int streamType, int flags) {
        reset();
        formatType = format;
        String ip = "";
        if (format == lsMediaCapture.FormatType.MP4.ordinal()) {
            ip = InetAddress.getLoopbackAddress().getHostAddress();
        } else if (url != null && url.startsWith("rtmp://")) {
            try {
                String host = URI.create(url).getHost();
                ip = host == null ? "" : InetAddress.getByName(host).getHostAddress();
            } catch (Exception e) {
                ip = "";
            }
        }
        if (!ip.isEmpty()) {
            outputUrl = url;
        }
        return ip;
    }

    public static int UnInitOutMedia(boolean audioOnly) {
        reset();
        return 0;
    }

    public static int InitVideo(int bitrate, int fps, int qosLevel, int qosEncodeMode, boolean useSecureUrl) {
        if (bitrate <= 0 || fps <= 0) {
            return -1;
        }
        setBitrate = bitrate;
        setFps = fps;
        return 0;
    }

    public static void updateVideoParam(int width, int height, int bitrate, int fps) {
        setWidth = width;
        setHeight = height;
        setBitrate = bitrate;
        setFps = fps;
    }

    public static int InitAudio(int rate, int channelCount, int bitrate, int bits, int frameSize) {
        if (rate <= 0 || channelCount <= 0 || bitrate <= 0 || bits <= 0 || frameSize <= 0) {
            return -1;
        }
        sampleRate = rate;
        channels = channelCount;
        audioBitrate = bitrate;
        bitsPerSample = bits;
        audioInited = true;
        return 0;
    }

    /** Takes a raw NV21 frame; -1 when data is shorter than width * height * 3 / 2. */
    public static int VideoCapture(byte[] data, int width, int height) {
        long begin = System.nanoTime();
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * 3 / 2) {
            return -1;
        }
        if (setWidth == 0) {
            setWidth = width;
            setHeight = height;
        }
        offer(videoRaw, new Sample(Arrays.copyOf(data, width * height * 3 / 2), now(), width, height));
        count(CAPTURED, 1);
        timed(0, begin);
        return 0;
    }

    public static int AudioCapture(byte[] data, int length) {
        long begin = System.nanoTime();
        if (!audioInited || data == null) {
            return -1;
        }
        offer(audioRaw, new Sample(Arrays.copyOf(data, length), now(), 0, 0));
        timed(3, begin);
        return 0;
    }

    /** Encodes the next frame within waitMs; its size, or 0 when none came. */
    public static int VideoEncode(int waitMs) {
        Sample raw = poll(videoRaw, waitMs);
        if (raw == null) {
            return 0;
        }
        long begin = System.nanoTime();
        int size = Math.min(raw.data.length, Math.max(1, setBitrate / 8 / Math.max(1, setFps)));
        byte[] packet = Arrays.copyOf(raw.data, size);
        String custom = pendingCustomData;
        if (custom != null) {
            pendingCustomData = null;
            byte[] sei = custom.getBytes();
            byte[] withSei = Arrays.copyOf(sei, sei.length + size);
            System.arraycopy(packet, 0, withSei, sei.length, size);
            packet = withSei;
        }
        encodeWidth = raw.width;
        encodeHeight = raw.height;
        count(ENCODED_FRAMES, 1);
        count(VIDEO_BYTES, packet.length);
        deliver(new Sample(packet, raw.pts, raw.width, raw.height), videoSend, videoMp4);
        timed(1, begin);
        return packet.length;
    }

    public static int AudioEncode() {
        Sample raw = poll(audioRaw, 20);
        if (raw == null) {
            return 0;
        }
        long begin = System.nanoTime();
        long samples = raw.data.length / Math.max(1, channels * bitsPerSample / 8);
        int size = (int) Math.max(1, audioBitrate / 8 * samples / Math.max(1, sampleRate));
        byte[] packet = Arrays.copyOf(raw.data, Math.min(size, raw.data.length));
        count(AUDIO_BYTES, packet.length);
        deliver(new Sample(packet, raw.pts, 0, 0), audioSend, audioMp4);
        timed(4, begin);
        return packet.length;
    }

    public static int VideoSendPacket() {
        return send(videoSend, VIDEO_SENT, 2);
    }

    public static int AudioSendPacket() {
        return send(audioSend, AUDIO_SENT, 5);
    }

    public static int VideoWriteMP4() {
        Sample sample = poll(videoMp4, 20);
        MediaMuxerCore target = muxer;
        if (sample != null && target != null) {
            long begin = System.nanoTime();
            target.writeVideo(sample.data, sample.pts * 1000, true);
            timed(6, begin);
        }
        return 0;
    }

    public static int AudioWriteMP4() {
        Sample sample = poll(audioMp4, 20);
        MediaMuxerCore target = muxer;
        if (sample != null && target != null) {
            long begin = System.nanoTime();
            target.writeAudio(sample.data, sample.pts * 1000, sampleRate, channels);
            timed(6, begin);
        }
        return 0;
    }

    public static void SetMuxer(MediaMuxerCore mediaMuxer) {
        muxer = mediaMuxer;
    }

    public static void ReleaseMuxer() {
        muxer = null;
        videoMp4.clear();
        audioMp4.clear();
    }

    /** Rides on the next encoded frame. */
    public static void sendCustomData(String json) {
        customDataSent.add(json);
        pendingCustomData = json;
    }

    public static void setSEITmp(boolean syncTimestamp, boolean absolute, long serverTime) {
        absoluteTime = absolute;
        serverOffset = serverTime > 0 ? serverTime - System.currentTimeMillis() : 0;
    }

    public static void setTimestampTransparency(boolean passthrough) {
        timestampPassthrough = passthrough;
    }

    /** The engine's clock: the server-aligned wall clock when absolute, else ms since init. */
    public static long getCurrentTimeStamp() {
        long now = System.currentTimeMillis();
        return absoluteTime ? now + serverOffset : now - startTime;
    }

    /** The timestamp of the last packet sent. */
    public static long getLastTimeStamp() {
        return lastTimestamp;
    }

    public static void GetStaticsData(int[] values) {
        synchronized (counters) {
            long now = System.currentTimeMillis();
            long elapsed = Math.max(1, now - statsTime);
            statsTime = now;
            values[0] = (int) (counters[ENCODED_FRAMES] * 1000 / elapsed);
            values[1] = (int) (counters[VIDEO_BYTES] * 8000 / elapsed);
            values[2] = encodeWidth;
            values[3] = encodeHeight;
            values[4] = setFps;
            values[5] = setBitrate;
            values[6] = setWidth;
            values[7] = setHeight;
            values[8] = (int) (counters[AUDIO_BYTES] * 8000 / elapsed);
            values[9] = (int) (counters[VIDEO_SENT] * 8000 / elapsed);
            values[10] = (int) (counters[AUDIO_SENT] * 8000 / elapsed);
            values[11] = values[9] + values[10];
            for (int i = 0; i < STAGES; i++) {
                values[12 + i] = stageCalls[i] == 0 ? 0 : (int) (stageNanos[i] / stageCalls[i] / 1000000);
            }
            values[19] = videoSend.size() * 4 / QUEUE_SIZE;
            values[20] = videoSend.size();
            values[21] = counters[CAPTURED] > 0 ? 1 : 0;
            Arrays.fill(counters, 0);
            Arrays.fill(stageNanos, 0);
            Arrays.fill(stageCalls, 0);
        }
    }

    private static long now() {
        long wall = System.currentTimeMillis();
        return timestampPassthrough ? wall : wall - startTime;
    }

    private static int send(BlockingQueue<Sample> queue, int counter, int stage) {
        Sample sample = poll(queue, 20);
        if (sample == null) {
            return 0;
        }
        long begin = System.nanoTime();
        if (outputUrl == null) {
            return -2;
        }
        count(counter, sample.data.length);
        lastTimestamp = sample.pts;
        timed(stage, begin);
        return 0;
    }

    private static void deliver(Sample packet, BlockingQueue<Sample> send, BlockingQueue<Sample> mp4) {
        if (formatType != lsMediaCapture.FormatType.MP4.ordinal()) {
            offer(send, packet);
        }
        if (muxer != null) {
            offer(mp4, packet);
        }
    }

    /** A full queue drops its oldest item. */
    private static void offer(BlockingQueue<Sample> queue, Sample sample) {
        while (!queue.offer(sample)) {
            queue.poll();
        }
    }

    private static Sample poll(BlockingQueue<Sample> queue, int waitMs) {
        try {
            return queue.poll(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private static void count(int counter, long value) {
        synchronized (counters) {
            counters[counter] += value;
        }
    }

    private static void timed(int stage, long begin) {
        synchronized (counters) {
            stageNanos[stage] += System.nanoTime() - begin;
            stageCalls[stage]++;
        }
    }
}
