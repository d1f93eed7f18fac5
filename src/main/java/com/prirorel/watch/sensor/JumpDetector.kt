/*
 * Passes accelerometer and gyroscope readings from Android's SensorManager to a SurfrEngine, which
 * reports jumps through the callback supplied to the constructor. start() starts the engine with
 * the session start time and then registers this listener with each sensor that exists. stop()
 * unregisters the listener before it stops the engine, so no readings reach a stopped engine. GPS,
 * calibration, mount mode, sensitivity and minimum-height settings go straight through to the same
 * engine.
 */
package com.prirorel.watch.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

/**
 * Jump detector facade.
 * Delegates accelerometer/gyro dispatch to SurfrEngine.
 */
class JumpDetector(
    context: Context,
    private val onJumpDetected: (JumpEvent) -> Unit,
) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Uses the uncalibrated accelerometer if there is one, else the calibrated one; if neither
     * exists the field is null and start() registers nothing for it.
     */
    private val accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /**
     * The engine gets the same callback, so jump events come from the engine and this class never
     * calls it directly.
     */
    private val surfrEngine = SurfrEngine(onJumpDetected)

    /** Wall clock minus elapsed realtime, in ns, taken at start(). */
    private var wallClockOffsetNs = 0L

    /**
     * The session start defaults to the wall-clock time of the call. The engine starts before the
     * listeners are registered, so it is already running when the first reading arrives.
     */
    fun start(sessionStartMs: Long = System.currentTimeMillis()) {
        wallClockOffsetNs = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) * 1_000_000L
        surfrEngine.start(sessionStartMs)

        // 100Hz sampling
        accelSensor?.let { sensorManager.registerListener(this, it, 10_000) }
        // The rate is only a hint to the platform, which may deliver events faster or slower.
        gyroSensor?.let { sensorManager.registerListener(this, it, 10_000) }
    }

    fun stop() {
        // Unregistering with just the listener removes it from every sensor it was registered
        // with.
        sensorManager.unregisterListener(this)
        surfrEngine.stop()
    }

    fun updateGps(lat: Double, lng: Double, speedKts: Double) {
        surfrEngine.updateGps(lat, lng, speedKts)
    }

    // ── Calibration data ───────────────────

    /** Update calibration data */
    fun setCalibration(result: CalibrationResult) {
        surfrEngine.setCalibration(result)
    }

    /** Set mount mode */
    fun setMountMode(mode: String) {
        surfrEngine.setMountMode(mode)
    }

    /** Enable or disable high sensitivity */
    fun setHighSensitivity(enabled: Boolean) {
        surfrEngine.setHighSensitivity(enabled)
    }

    /** Set custom minimum jump height (meters) */
    fun setCustomMinHeight(minM: Double) {
        surfrEngine.setCustomMinHeight(minM)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val event = event ?: return
        // Events from any other sensor type are dropped. event.timestamp counts nanoseconds since
        // boot; with wallClockOffsetNs it is on the wall clock of sessionStartMs.
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> {
                surfrEngine.onAccelEvent(
                    event.values[0], event.values[1], event.values[2],
                    event.timestamp + wallClockOffsetNs
                )
            }
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> {
                surfrEngine.onGyroEvent(
                    event.values[0], event.values[1], event.values[2],
                    event.timestamp + wallClockOffsetNs
                )
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
