/*
 * Runs once per start. run derives the frame size, then either takes the mic-off shortcut or sets
 * up an AudioRecord and reads one frame at a time, paced by the audio clock, passing unpaused
 * buffers to handleFrame. The format fields and audioSource are read only when run begins, so they
 * are set before start. Every setup failure reports its code and returns with no record left open.
 */
package app.livestream;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.netease.LSMediaCapture.lsAudioCaptureCallback;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaNative;

/**
 * Records PCM from the microphone and hands each buffer to the native engine: the first one
 * initializes audio, the later ones are captured. With micEnabled false the app sends the
 * buffers itself (lsMediaCapture.sendCustomPCMData) and this thread only marks audio started.
 * Failures go to the listener with the codes handleAudioError knows.
 */
public class AudioRecorder extends Thread {
    public StreamControl listener;
    public volatile boolean started = false;
    public volatile boolean paused = false;
    public boolean micEnabled = true;
    /**
     * Checked before every read; if it is still false when run reaches the loop, the record is
     * started and stopped at once.
     */
    public volatile boolean enabled = false;
    public lsAudioCaptureCallback callback;
    public int bitrate;
    public int sampleRate;
    public int bitsPerSample;
    public int channels;
    public int audioSource;
    public int frameSize;
    public int frameCount = 0;

    private final MediaCaptureImpl mediaCapture;

    public AudioRecorder(MediaCaptureImpl mediaCapture) {
        super("AudioRecorder");
        this.mediaCapture = mediaCapture;
        this.listener = mediaCapture;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCallback(lsAudioCaptureCallback callback) {
        this.callback = callback;
    }

    public void onError(int code) {
        StreamControl l = listener;
        if (l != null) {
            l.handleAudioError(code);
        }
    }

    @Override
    public void run() {
        // one AAC frame: 1024 samples of every channel
        frameSize = 1024 * channels * bitsPerSample / 8;
        if (!micEnabled) {
            started = true;
            return;
        }
        if (mediaCapture.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            onError(-7);
            return;
        }
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int encoding = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        if (minSize == AudioRecord.ERROR_BAD_VALUE) {
            onError(-3);
            return;
        }
        AudioRecord record;
        // With frameSize 4096, a minimum of 3528 gives 4096 * (0 + 2) = 8192 bytes, and a minimum
        // of 10000 gives 4096 * (2 + 2) = 16384.
        try {
            // whole frames, at least the minimum and two frames more
            record = new AudioRecord(audioSource, sampleRate, channelConfig, encoding, frameSize * (minSize / frameSize + 2));
        } catch (Exception e) {
            onError(-4);
            return;
        }
        // A constructor that does not throw can still leave the record uninitialized; it is
        // released before the -4 report.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            onError(-4);
            return;
        }
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            record.release();
            onError(-5);
            return;
        }
        started = true;
        lsLogUtil.instance().i("AudioRecorder", "start recording");
        byte[] buffer = new byte[frameSize];
        // Whole milliseconds per frame: 44100 Hz gives 1024000 / 44100 = 23, so pacing targets 23
        // ms rather than about 23.2.
        long frameMs = 1000L * 1024 / sampleRate;
        long begin = System.currentTimeMillis();
        long frames = 0;
        while (enabled) {
            int n = record.read(buffer, 0, frameSize);
            if (n < 0) {
                onError(-8);
                break;
            }
            // read() blocks for a buffer's duration on a device; where it returns at once, the
            // buffers are spaced by the audio clock.
            long ahead = begin + ++frames * frameMs - System.currentTimeMillis();
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (!paused && n > 0) {
                handleFrame(buffer, n);
            }
        }
        // Reached after enabled is cleared, after a read error or after an interrupt, so the
        // record is released on every exit from the loop.
        record.stop();
        record.release();
    }

    /**
     * The callback sees every delivered buffer, the first one included, but that first buffer goes
     * to InitAudio rather than AudioCapture; onAudioStartFinished is called whether or not
     * InitAudio returned 0.
     */
    private void handleFrame(byte[] data, int length) {
        lsAudioCaptureCallback cb = callback;
        if (cb != null) {
            cb.handleAudioFrame(data, length);
        }
        if (frameCount == 0) {
            int ret = lsMediaNative.InitAudio(sampleRate, channels, bitrate, bitsPerSample, frameSize);
            mediaCapture.onAudioStartFinished();
            if (ret != 0) {
                onError(-1);
            }
        } else {
            lsMediaNative.AudioCapture(data, length);
        }
        frameCount++;
    }
}
