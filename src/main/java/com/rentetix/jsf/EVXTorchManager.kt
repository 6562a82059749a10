/*
 * Controls the flashlight of the first back-facing camera that has a flash, which is chosen at
 * construction. torchOn either lights it steadily or blinks it with a Runnable that reposts itself
 * on a Handler. torchOff, or a new torchOn call, cancels that Runnable first, so at most one blink
 * loop runs at a time.
 */
package com.rentetix.jsf

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler

/**
 * Torch Manager class.
 * This class manages torch.
 */
class EVXTorchManager @Throws(CameraAccessException::class) constructor(context: Context) {

    private var cameraManager: CameraManager? = null
    private var cameraID: String? = null
    /**
     * The state the next blink tick applies; it is flipped after each tick.
     */
    private var toggle = false

    init {
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        cameraManager?.apply {
            for (id in cameraIdList) {
                val characteristics = getCameraCharacteristics(id)
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                // A missing flash flag counts as no flash.
                val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)?:false
                // If no camera matches, cameraID stays null and changeTorch does nothing.
                if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK && flashAvailable){
                    cameraID = id
                    break;
                }
            }
        }

    }

    /**
     * Turn torch on.
     *
     * @param torch Torch Data with interval.
     * @param isOn change state response.
     */
    fun torchOn(torch: TorchData, isOn: (Boolean) -> Unit) {
        invalidateTimer()

        // If the conversion throws, msec stays 0 and the torch is lit steadily.
        var msec:Long = 0
        try {
            msec = torch.intervalMsec.toLong()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        if (msec == 0L) {
            changeTorch(true)
            isOn(true)
        } else {
            toggle = true
            // For example, with msec 500 the torch is on at 0, off at 500 and on at 1000, and isOn
            // reports each state.
            timer = Runnable {
                changeTorch(toggle)
                isOn(toggle)
                toggle = !toggle
                // Reposts only while timer is set; invalidateTimer clears it and removes any
                // pending post.
                timer?.let {
                    timerHandler.postDelayed(it, msec)
                }
            }
            timer?.let {
                timerHandler.post(it)
            }
        }
    }

    /**
     * Turn torch off.
     */
    fun torchOff() {
        invalidateTimer()
        changeTorch(false)
    }

    private fun changeTorch(toggle: Boolean) {
        cameraID?.let {
            try {
                cameraManager?.setTorchMode(it,toggle)
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        }
    }

    private fun invalidateTimer() {
        timer?.let {
            timerHandler.removeCallbacks(it)
        }
        timer = null
    }

    /**
     * Handler() binds to the Looper of the constructing thread, so ticks run there.
     */
    private val timerHandler = Handler()
    private var timer: Runnable? = null
}
