/*
 * Captures mono 16-bit PCM from the microphone on a background thread and hands each block to a
 * listener as floats in the range [-1, 1). startInput builds the AudioRecord and a ring of ten
 * float buffers on first use, starts recording and spawns a thread running run(). stopInput
 * interrupts and joins that thread before stopping the recorder. Each read fills the next ring
 * slot, so a delivered array is next overwritten ten reads later.
 */
package com.rentetix.enwkitutilities;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

public class EVXInputController implements Runnable {

    private static final int RECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORD_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int ringBufferSize = 10;
    private static final boolean USE_HIGH_PRIORITY = true;

    private boolean initialized = false;
    private boolean nowRecording = false;
    private AudioRecord mAudioRecord = null;
    private int bufferSize, recordSource;
    private int mSampleRate;
    private EVXInputControllerListener mListener;

    private float[][] ringBuffer;
    private int ringBufferPos;

    private Thread mThread;


    /**
     * On failure this returns false and leaves initialized unset, so the next startInput call
     * tries again.
     */
    private boolean updateSampleRate(int sampleRate) {
        if (nowRecording) {
            stopInput();
        }

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, RECORD_CHANNELS, RECORD_AUDIO_ENCODING);
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
            mAudioRecord = null;
            return false;
        }
        // The recorder gets twice the minimum byte size, and bufferSize becomes that minimum byte
        // count, used as a count of shorts. For example, a minimum of 3840 bytes gives a 7680-byte
        // recorder buffer and reads of 3840 shorts.
        minBufferSize = minBufferSize*2;
        bufferSize = minBufferSize/2;
        ringBuffer = new float[ringBufferSize][bufferSize];
        ringBufferPos = 0;

        mAudioRecord = new AudioRecord(recordSource, sampleRate, RECORD_CHANNELS, RECORD_AUDIO_ENCODING, minBufferSize);
        if(mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            mAudioRecord = null;
            return false;
        }
        initialized = true;
        return true;
    }


    public EVXInputController(EVXInputControllerListener listener, int sampleRate) {
        mListener = listener;
        mSampleRate = sampleRate;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            recordSource = MediaRecorder.AudioSource.CAMCORDER;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            recordSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        }

    }


    public boolean getRecording() {
        return nowRecording;
    }

    public boolean startInput() {
        if (nowRecording) return false;
        if (!initialized) {
            boolean res = updateSampleRate(mSampleRate);
            if (!res) return false;
        }
        nowRecording = true;
        // Zeroing every slot keeps samples from an earlier session out of the new one.
        for (int i=0 ; i<ringBufferSize ; ++i) {
            for (int j=0 ; j<bufferSize ; ++j) {
                ringBuffer[i][j] = 0;
            }
        }
        mAudioRecord.startRecording();
        mThread = new Thread(this);
        mThread.start();

        return true;
    }

    public boolean stopInput() {
        if (!nowRecording) return false;
        nowRecording = false;

        // Joining first makes sure the reader thread has left its loop before the recorder is
        // stopped.
        if (mThread != null) {
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
        }
        mAudioRecord.stop();

        return true;
    }

    @Override
    public void run() {

        if (USE_HIGH_PRIORITY) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        short tempBuffer[] = new short[bufferSize];
        // The loop ends only when stopInput interrupts the thread.
        while (!mThread.isInterrupted()) {
            int readSize = mAudioRecord.read(tempBuffer, 0, bufferSize);
            long timestamp = System.nanoTime();
            // This check drops a block that finished reading during shutdown, so the listener gets
            // no call after the interrupt.
            if (mThread.isInterrupted()) return;
            // A failed read (a negative error code, e.g. the microphone is busy) delivers nothing.
            if (readSize < 0) continue;

            int pos = ringBufferPos;
            // The slot index advances before the slot is filled and wraps after nine: 0, 1, …, 9,
            // 0.
            ringBufferPos = (ringBufferPos+1)%ringBufferSize;
            int i;
            // set values
            for (i=0 ; i<readSize ; ++i) {
                // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
                ringBuffer[pos][i] = (float)tempBuffer[i]/32768;
            }
            // remaining 0s
            for (i=readSize ; i<bufferSize ; ++i) {
                ringBuffer[pos][i] = 0;
            }

            // The listener runs on the recording thread and receives the ring slot itself, not a
            // copy. The timestamp is taken just after the read returns.
            mListener.readSignal(ringBuffer[pos], timestamp);
        }
    }
}
