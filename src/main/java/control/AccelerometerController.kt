/*
 * Listens to the accelerometer only while the last values given to setEnabled and setAllowed are
 * both true. update registers or unregisters the listener when that combination changes. Each
 * reading's magnitude is divided by Earth gravity and compared with SHAKE_G. Shakes closer than
 * SHAKE_GAP_MS to the last reported one are dropped.
 */
package control

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import kotlin.math.sqrt

/** Reports shakes of the device while it is both enabled (screen running) and allowed (setting). */
class AccelerometerController {
    companion object {
        /** Acceleration, in g, above which a reading counts as a shake. */
        const val SHAKE_G = 2.7f
        /**
         * Minimum time, in milliseconds, between two reported shakes.
         */
        const val SHAKE_GAP_MS = 1000L
    }

    @JvmField
    val onShake = EventSignal<Event>()
    private var enabled = false
    private var allowed = false
    private var listening = false
    private var lastShakeMs = 0L
    private val sensors by lazy { Platform.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager? }

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val (x, y, z) = Triple(e.values[0], e.values[1], e.values[2])
            // For example, a reading of (0, 0, 29.4) gives about 3.0 g, which counts as a shake. A
            // device at rest reads about 1 g.
            val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
            val now = System.currentTimeMillis()
            if (g < SHAKE_G || now - lastShakeMs < SHAKE_GAP_MS) return
            lastShakeMs = now
            onShake.dispatch(Event("shake"))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        update()
    }

    fun setAllowed(value: Boolean) {
        allowed = value
        update()
    }

    private fun update() {
        val want = enabled && allowed
        // Returning when nothing changed keeps the listener from being registered twice.
        if (want == listening) return
        // Without a sensor manager or an accelerometer, listening stays false, so the next call
        // tries again.
        val manager = sensors ?: return
        if (want) {
            val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            manager.unregisterListener(listener)
        }
        listening = want
    }
}
