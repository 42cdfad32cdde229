/*
 * Every public method is synchronized, so calls from different threads run one at a time. Tracks
 * are added lazily by the write calls and counted against trackCount, which decides when start
 * happens.
 */
package com.netease.LSMediaCapture.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.netease.LSMediaCapture.lsLogUtil;

import java.nio.ByteBuffer;

/**
 * Writes the encoded samples the native engine hands over into an MP4 file. The muxer starts
 * once all its tracks exist (each added with its first sample, video in the format initVideo
 * gave); samples before that are dropped. The file is finished when every track present is
 * stopped, or at unInit.
 */
public class MediaMuxerCore {
    private MediaMuxer muxer;
    private int trackCount;
    private int addedTracks;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private MediaFormat videoFormat;
    private boolean started;
    private boolean videoStopped;
    private boolean audioStopped;

    public synchronized void init(String path, int trackCount) {
        // A new init first finishes and releases any muxer still open. If creation fails, muxer
        // stays null and every later call returns early.
        unInit();
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            lsLogUtil.instance().e("MediaMuxerCore", "create muxer failed: " + path, e);
            return;
        }
        this.trackCount = trackCount;
        addedTracks = 0;
        videoTrack = -1;
        audioTrack = -1;
        videoFormat = null;
        videoStopped = false;
        audioStopped = false;
    }

    public synchronized void initVideo(int width, int height, int fps) {
        // Tracks cannot be added once the muxer has started, so a format given after start is
        // ignored. A second call before the first video sample replaces the format.
        if (muxer == null || videoTrack >= 0 || started) {
            return;
        }
        videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
    }

    public synchronized void writeVideo(byte[] data, long ptsUs, boolean keyFrame) {
        if (muxer == null || videoFormat == null || videoStopped) {
            return;
        }
        if (videoTrack < 0) {
            // If audio alone already reached trackCount, video can never join this file and its
            // samples are dropped.
            if (started) {
                return;
            }
            videoTrack = addTrack(videoFormat);
        }
        write(videoTrack, data, ptsUs, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    public synchronized void writeAudio(byte[] data, long ptsUs, int sampleRate, int channels) {
        if (muxer == null || audioStopped) {
            return;
        }
        if (audioTrack < 0) {
            if (started) {
                return;
            }
            audioTrack = addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels));
        }
        write(audioTrack, data, ptsUs, 0);
    }

    public synchronized void stopVideo() {
        videoStopped = true;
        finishWhenStopped();
    }

    public synchronized void stopAudio() {
        audioStopped = true;
        finishWhenStopped();
    }

    public synchronized void unInit() {
        if (muxer == null) {
            return;
        }
        // stop is valid only on a started muxer. started is already false if finishWhenStopped
        // stopped it.
        if (started) {
            muxer.stop();
            started = false;
        }
        muxer.release();
        muxer = null;
    }

    private int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        // With trackCount 2, the first video sample adds track one and is then dropped by write.
        // The first audio sample adds track two, starts the muxer and is written. A trackCount of
        // 0 or less never starts the muxer.
        if (++addedTracks == trackCount) {
            muxer.start();
            started = true;
        }
        return track;
    }

    private void write(int track, byte[] data, long ptsUs, int flags) {
        if (!started) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0 and the whole array, so each call carries exactly one sample.
        info.set(0, data.length, ptsUs, flags);
        muxer.writeSampleData(track, ByteBuffer.wrap(data), info);
    }

    private void finishWhenStopped() {
        // A track that was never added counts as stopped, so an audio-only file ends at stopAudio.
        // The muxer object stays until unInit releases it.
        if (started && (videoTrack < 0 || videoStopped) && (audioTrack < 0 || audioStopped)) {
            muxer.stop();
            started = false;
        }
    }
}
