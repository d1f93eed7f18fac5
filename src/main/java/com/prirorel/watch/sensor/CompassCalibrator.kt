/*
 * Runs an interactive magnetometer calibration session that tracks how the user has turned the
 * device. start registers for magnetic field, rotation vector and accelerometer events, and
 * onSensorChanged turns them into yaw, pitch and roll angles. processOrientation marks coarse
 * angle bins as visited. updateStatus turns the share of visited bins into a 0–100 progress score,
 * picks an instruction text and reports it. When the session is done it vibrates, stops listening
 * and fires the completion callback. Orientation comes from the rotation vector sensor when there
 * is one, and otherwise from the latest accelerometer and magnetometer samples.
 */
package com.prirorel.watch.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import kotlin.math.sqrt

class CompassCalibrator(private val context: Context) : SensorEventListener {
    /**
     * Both system services are cast with as?, so a missing service yields null; with no
     * SensorManager, start logs and does nothing.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    companion object {
        private const val TAG = "priroRel:CompassCalibrator"
        private const val YAW_BINS = 8
        private const val PITCH_BINS = 3
        private const val ROLL_BINS = 3
    }

    /**
     * Read-only view of the session flag: true from a successful start until stop, including the
     * stop triggered by completion.
     */
    val isCalibrating: Boolean get() = _isCalibrating
    private var _isCalibrating = false

    // Orientation Area Tracking
    private val yawHit = BooleanArray(YAW_BINS) { false }
    /**
     * Each flag records whether the device was ever seen in that angle band; progress depends only
     * on how many flags are set, not on how long or how often a band was held.
     */
    private val pitchHit = BooleanArray(PITCH_BINS) { false }
    private val rollHit = BooleanArray(ROLL_BINS) { false }

    // Magnetometer Hard-Iron Limits
    private var minMagX = Float.MAX_VALUE
    /**
     * Limits start at opposite extremes so that the first magnetometer sample becomes both the min
     * and the max of each axis.
     */
    private var maxMagX = -Float.MAX_VALUE
    private var minMagY = Float.MAX_VALUE
    private var maxMagY = -Float.MAX_VALUE
    private var minMagZ = Float.MAX_VALUE
    private var maxMagZ = -Float.MAX_VALUE

    /**
     * The fallback orientation path needs both vectors, so each flag is set by its first sample
     * and cleared by reset.
     */
    private var hasGravity = false
    private var hasGeomagnetic = false
    private val gravityValues = FloatArray(3)
    private val geomagneticValues = FloatArray(3)

    // Telemetry
    private var currentHeadingDeg = 0f
    private var currentMicroTesla = 0f
    /**
     * Only magnetometer accuracy updates this, through onAccuracyChanged; reset does not clear it.
     */
    private var currentAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
    private var currentProgress = 0

    private var onProgressCallback: ((progress: Int, heading: Float, magnitude: Float, accuracy: Int, instruction: String) -> Unit)? = null
    private var onCompleteCallback: (() -> Unit)? = null

    /**
     * Any of these may be null on hardware without that sensor; a null rotSensor switches
     * orientation to the accelerometer plus magnetometer path.
     */
    private val magSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val rotSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    fun start(
        onProgress: (progress: Int, heading: Float, magnitude: Float, accuracy: Int, instruction: String) -> Unit,
        onComplete: () -> Unit
    ) {
        // Returning here leaves isCalibrating false, so no callbacks are stored and none ever
        // fire.
        if (sensorManager == null) {
            Log.e(TAG, "SensorManager not available")
            return
        }
        reset()
        onProgressCallback = onProgress
        onCompleteCallback = onComplete
        // Set before registering, because onSensorChanged drops every event while this flag is
        // false.
        _isCalibrating = true

        // Request active tracking
        magSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        rotSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        accelSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }

        vibrateShort()
        // Reports the starting state once, so the UI gets progress 0 and an instruction before the
        // first sensor event.
        updateStatus()
        Log.i(TAG, "Compass calibration started")
    }

    fun stop() {
        // The guard makes repeated calls harmless; unregisterListener(this) removes all three
        // sensor registrations at once.
        if (!_isCalibrating) return
        sensorManager?.unregisterListener(this)
        _isCalibrating = false
        Log.i(TAG, "Compass calibration stopped")
    }

    /**
     * Clears bins, field limits and sample flags only; callbacks, heading, field magnitude and
     * accuracy keep their values.
     */
    fun reset() {
        for (i in 0 until YAW_BINS) yawHit[i] = false
        for (i in 0 until PITCH_BINS) pitchHit[i] = false
        for (i in 0 until ROLL_BINS) rollHit[i] = false
        
        minMagX = Float.MAX_VALUE
        maxMagX = -Float.MAX_VALUE
        minMagY = Float.MAX_VALUE
        maxMagY = -Float.MAX_VALUE
        minMagZ = Float.MAX_VALUE
        maxMagZ = -Float.MAX_VALUE
        
        hasGravity = false
        hasGeomagnetic = false
        currentProgress = 0
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (!_isCalibrating || event == null) return

        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Copies the latest sample into the class's own array so that the fallback path
                // can combine it with a later magnetometer event.
                gravityValues[0] = event.values[0]
                gravityValues[1] = event.values[1]
                gravityValues[2] = event.values[2]
                hasGravity = true
                // The fallback runs only when there is no rotation vector sensor and a
                // magnetometer sample has already arrived.
                if (rotSensor == null && hasGeomagnetic) {
                    computeOrientationFromGravityAndMag()
                }
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                // Components are in microtesla; the magnitude is their Euclidean norm, for example
                // (30, 40, 0) gives 50.
                val bx = event.values[0]
                val by = event.values[1]
                val bz = event.values[2]

                // Magnetic field magnitude
                currentMicroTesla = sqrt(bx * bx + by * by + bz * bz)

                if (bx < minMagX) minMagX = bx
                if (bx > maxMagX) maxMagX = bx
                if (by < minMagY) minMagY = by
                if (by > maxMagY) maxMagY = by
                if (bz < minMagZ) minMagZ = bz
                if (bz > maxMagZ) maxMagZ = bz

                geomagneticValues[0] = bx
                geomagneticValues[1] = by
                geomagneticValues[2] = bz
                hasGeomagnetic = true

                if (rotSensor == null && hasGravity) {
                    computeOrientationFromGravityAndMag()
                }
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                // Converts the rotation vector into a 3×3 rotation matrix and then into azimuth,
                // pitch and roll in radians.
                val rotMatrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotMatrix, event.values)
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotMatrix, orientation)
                // orientation in radians: [azimuth, pitch, roll]
                val yawRad = orientation[0]
                val pitchRad = orientation[1]
                val rollRad = orientation[2]
                processOrientation(yawRad, pitchRad, rollRad)
            }
        }
    }

    private fun computeOrientationFromGravityAndMag() {
        val rotationMatrix = FloatArray(9)
        val inclinationMatrix = FloatArray(9)
        // getRotationMatrix returns false for unusable input such as near-zero gravity; such a
        // sample is then skipped without updating any bin.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityValues, geomagneticValues)) {
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)
            processOrientation(orientation[0], orientation[1], orientation[2])
        }
    }

    /**
     * Shared by both orientation paths: stores the heading, marks one bin per axis and recomputes
     * progress.
     */
    private fun processOrientation(yawRad: Float, pitchRad: Float, rollRad: Float) {
        // Yaw mapped onto 360 degrees
        var yawDeg = Math.toDegrees(yawRad.toDouble()).toFloat()
        // Azimuth arrives in the range −180 to 180 degrees, so −90 becomes a heading of 270.
        if (yawDeg < 0f) yawDeg += 360f
        currentHeadingDeg = yawDeg

        // Convert pitch / roll to degrees for angle thresholds
        val pitchDeg = Math.toDegrees(pitchRad.toDouble()).toFloat()
        val rollDeg = Math.toDegrees(rollRad.toDouble()).toFloat()

        // 1. Yaw Bins (8 bins of 45 degrees each)
        val yawBin = ((yawDeg / (360f / YAW_BINS)).toInt()).coerceIn(0, YAW_BINS - 1)
        yawHit[yawBin] = true

        // 2. Pitch Bins (below -20, between, above 20 degrees)
        val pitchBin = when {
            pitchDeg < -20f -> 0
            pitchDeg > 20f -> 2
            else -> 1
        }
        pitchHit[pitchBin] = true

        // 3. Roll Bins (below -20, between, above 20 degrees)
        val rollBin = when {
            rollDeg < -20f -> 0
            rollDeg > 20f -> 2
            else -> 1
        }
        rollHit[rollBin] = true

        // Every orientation sample triggers a progress report, at the rate the sensors deliver.
        updateStatus()
    }

    private fun updateStatus() {
        // Yaw coverage weighs 50 points and pitch and roll 25 each. Example: 4 yaw bins and all 3
        // pitch and roll bins give 25 + 25 + 25 = 75, which reads "FAST FERTIG...".
        val yawAccumulated = yawHit.count { it }
        val pitchAccumulated = pitchHit.count { it }
        val rollAccumulated = rollHit.count { it }

        val yawProgress = (yawAccumulated.toFloat() / YAW_BINS) * 50f
        val pitchProgress = (pitchAccumulated.toFloat() / PITCH_BINS) * 25f
        val rollProgress = (rollAccumulated.toFloat() / ROLL_BINS) * 25f

        val totalProgress = (yawProgress + pitchProgress + rollProgress).toInt().coerceIn(0, 100)
        currentProgress = totalProgress

        // Determine active instruction
        val instruction = when {
            // Checked first with the completion rule below, so high magnetometer accuracy shows the
            // final text once progress reaches 75.
            totalProgress >= 100 || (currentAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH && totalProgress >= 75) -> "OPTIMAL KALIBRIERT"
            totalProgress < 35 -> "ACHTER-SCHLEIFE STARTEN"
            totalProgress < 70 -> "SCHWENKEN FORTSETZEN"
            totalProgress < 100 -> "FAST FERTIG..."
            else -> "OPTIMAL KALIBRIERT"
        }

        // Notify UI
        onProgressCallback?.invoke(totalProgress, currentHeadingDeg, currentMicroTesla, currentAccuracy, instruction)

        // Complete Check
        if (totalProgress >= 100 || (currentAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH && totalProgress >= 75)) {
            // Completion needs either full coverage or high accuracy with at least 75 points. stop
            // clears the session flag before onComplete runs, so later events are ignored.
            vibrateSuccess()
            stop()
            onCompleteCallback?.invoke()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Accuracy changes of the other sensors are ignored; only the magnetometer's feeds the
        // instruction and the completion check.
        if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            currentAccuracy = accuracy
            updateStatus()
        }
    }

    private fun vibrateShort() {
        // A single 40 ms pulse at the device's default strength signals the start.
        vibrator?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun vibrateSuccess() {
        // Timings in milliseconds alternate off and on: three pulses of 80, 80 and 140 ms at full
        // amplitude 255, separated by 60 ms gaps; −1 plays the pattern once.
        val pattern = longArrayOf(0, 80, 60, 80, 60, 140)
        val amplitudes = intArrayOf(0, 255, 0, 255, 0, 255)
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1))
    }
}
