/*
 * Runs a callback on each volume-changed broadcast. start stores the callback and stop clears it,
 * so broadcasts that arrive while none is set do nothing.
 */
package com.rentetix.jsf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VolumeReceiver : BroadcastReceiver() {

    private var receivedLambda: (() -> Unit)? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) { return }
        // The action must match exactly and with the same case.
        if (intent.action.equals("android.media.VOLUME_CHANGED_ACTION", ignoreCase = false)) {
            receivedLambda?.invoke()
        }
    }

    fun start(received: () -> Unit) {
        receivedLambda = received
    }

    fun stop() {
        receivedLambda = null
    }

}
