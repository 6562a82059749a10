/*
 * Stand-in for the maker's watermark decoder SDK, which can't be had here. The SDK's API key is a
 * licence check: like a licence server, this stand-in refuses every key, so it keeps no listener
 * and decodes nothing. The app records and hands it every block all the same.
 */
package com.rentetix.enwkit;

public class ENWDecoder {
    private static final int SAMPLE_RATE = 44100;

    public ENWDecoder() {
    }

    /** Every key is refused: the listener is never called. */
    public void initialize(ENWDecoderListener listener, String apiKey) {
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    public void clearBuffer() {
    }

    /** With no licence, the signal is dropped undecoded. */
    public void readSignal(float[] signal, int length) {
    }
}
