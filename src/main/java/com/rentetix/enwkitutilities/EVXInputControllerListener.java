/*
 * Callback that receives each captured block of float samples with its nanoTime timestamp.
 */
package com.rentetix.enwkitutilities;

import java.util.EventListener;

public interface EVXInputControllerListener extends EventListener {
    void readSignal(float[] wav, long timestamp);
}
