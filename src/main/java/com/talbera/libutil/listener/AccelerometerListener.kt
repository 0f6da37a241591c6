package com.talbera.libutil.listener

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Keeps the accelerometer listened to while the player is in front: start on resume, stop on
 * pause. newInstance() hands out the one shared listener, so stop() ends what start() began.
 */
class AccelerometerListener private constructor() : SensorEventListener {
    private var sensorManager: SensorManager? = null

    fun start(context: Context) {
        if (sensorManager != null) return
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        sensorManager = manager
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
    }

    // No one in the app reads the readings.
    override fun onSensorChanged(event: SensorEvent) {}

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        private val instance = AccelerometerListener()

        fun newInstance(): AccelerometerListener = instance
    }
}
