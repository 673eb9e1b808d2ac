package com.alnedor.flshlight;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone as 16-bit mono PCM. getAmplitude gives the loudest sample recorded since
 * the previous call, scaled so that Clap_Service's tRate of 4 marks a clap.
 */
public class Sound_Meter {
    private static final int SAMPLE_RATE = 8000;
    /**
     * Full scale (32767) reads as about 12.
     */
    private static final double SCALE = 2700.0;
    private AudioRecord mRecorder;
    // Half a second of samples, more than the 300 ms between two polls.
    private final short[] buffer = new short[SAMPLE_RATE / 2];

    public void start(Context context) {
        if (mRecorder != null) {
            return;
        }
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), buffer.length * 2);
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        mRecorder.startRecording();
    }

    public void stop() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Reads without blocking, since Clap_Service polls on its main thread.
     */
    public double getAmplitude() {
        if (mRecorder == null) {
            return 0;
        }
        int read = mRecorder.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
        int peak = 0;
        for (int i = 0; i < read; i++) {
            peak = Math.max(peak, Math.abs(buffer[i]));
        }
        return peak / SCALE;
    }
}
