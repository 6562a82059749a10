/*
 * Stand-in for the listener of the maker's watermark decoder SDK, which can't be had here.
 * See ENWDecoder.
 */
package com.rentetix.enwkit;

public interface ENWDecoderListener {
    /** Called with each watermark id the decoder finds in the signal. */
    void didDecoded(long value);
}
