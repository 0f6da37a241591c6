/*
 * Holds one process-wide table of started sensors and their listeners. Both stop paths unregister
 * through sensorManager, so nothing is unregistered while it is null.
 */
package com.sdk.cphone.coresdk

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** The sensors the cloud phone asked for (startSensors), with their listeners until endSensors. */
object SensorUtil {
    var sensorManager: SensorManager? = null

    val openSensor: MutableMap<Sensor, SensorEventListener> = mutableMapOf()

    fun getSensorType(sensorManager: SensorManager, type: Int): Sensor? =
        sensorManager.getDefaultSensor(type)

    fun stopSensor(type: Int) {
        // filter copies the matching keys into a list first, so removing entries inside forEach
        // does not touch the live key set.
        openSensor.keys.filter { it.type == type }.forEach { sensor ->
            sensorManager?.unregisterListener(openSensor.remove(sensor), sensor)
        }
    }

    fun stopAll() {
        openSensor.forEach { (sensor, listener) -> sensorManager?.unregisterListener(listener, sensor) }
        openSensor.clear()
    }
}
