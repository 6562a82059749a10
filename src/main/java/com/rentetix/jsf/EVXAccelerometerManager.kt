/*
 * Detects shaking from accelerometer samples and reports each start and end of a shake through the
 * callback given to startAccelerometerUpdate. Each reading becomes a squared magnitude in g and is
 * compared with a threshold, and a shake ends only after the samples stay quiet past a grace time.
 */
package com.rentetix.jsf

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import java.util.Date

/**
 * Accelerometer Manager Class.
 * This class starts X, Y, Z axis data update.
 */
class EVXAccelerometerManager(context: Context) : SensorEventListener {

    /**
     * Compared against the squared magnitude, so a shake needs about 1.73 g; a phone at rest reads
     * about 1.
     */
    private val threshold = 3.0
    /**
     * Seconds a shake persists after the last strong sample.
     */
    private val allowableTime = 0.5
    private var lastDetectedDate = Date().time/1000.0
    private var changeStateLambda: ((Boolean) -> Unit)? = null
    private var shaking = false
    private var sensorManager:SensorManager? = null
    private var accSensor:Sensor? = null
    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }

    /**
     * Start sensor update.
     */
    fun startAccelerometerUpdate(changeState: (Boolean) -> Unit) {
        // Unregisters any earlier listener and clears shaking, so repeated starts never register
        // twice.
        stopAccelerometerUpdate()
        changeStateLambda = changeState
        if (accSensor != null) {
            sensorManager?.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /**
     * Stop sensor update.
     */
    fun stopAccelerometerUpdate() {
        shaking = false
        changeStateLambda = null
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
            val x = event.values[0]/9.8
            val y = event.values[1]/9.8
            val z = event.values[2]/9.8
            // Example: values (0, 0, 19.6) give z=2 and epsilon=4, which is above 3.
            val epsilon = x*x+y*y+z*z

            if (shaking) {
                if (epsilon > threshold) {
                    lastDetectedDate = Date().time/1000.0
                } else {
                    val now = Date().time/1000.0
                    // The end is only detected when a below-threshold sample arrives more than 0.5
                    // s after the last strong one.
                    if (now - lastDetectedDate > allowableTime) {
                        shaking = false
                        changeStateLambda?.invoke(shaking)
                    }
                }
            } else {
                if (epsilon > threshold) {
                    shaking = true
                    lastDetectedDate = Date().time/1000.0
                    changeStateLambda?.invoke(shaking)
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

}
