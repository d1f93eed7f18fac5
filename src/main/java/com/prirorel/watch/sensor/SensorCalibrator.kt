/*
 * Runs two accelerometer calibration procedures on a Wear OS watch and stores the resulting
 * per-axis offsets and gains in shared preferences. The quick mode records about fifteen seconds
 * of accelerometer and gyroscope data with the watch lying still. It then checks the sample rate
 * and stillness and derives offsets from the mean. The extensive mode guides the user through six
 * poses, waits until each pose has held steady, and solves offsets and gains from opposite pairs
 * of poses. Both modes share the listener registration, the isRunning flag and the sample buffers
 * filled by onSensorChanged, and report back through callbacks on the main dispatcher.
 */
package com.prirorel.watch.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SensorCalibrator(private val context: Context) : SensorEventListener {

    companion object {
        private const val TAG = "priroRel:Calibrator"

        const val PREFS_NAME = "prirorel_prefs"
        const val KEY_IS_CALIBRATED = "KEY_IS_CALIBRATED"
        /**
         * The three axis suffixes 0, 1 and 2 map to x, y and z in both the offset and gain keys.
         */
        const val KEY_CAL_OFFSET_X = "KEY_PREF_CALIBRATION_OFFSET_0"
        const val KEY_CAL_OFFSET_Y = "KEY_PREF_CALIBRATION_OFFSET_1"
        const val KEY_CAL_OFFSET_Z = "KEY_PREF_CALIBRATION_OFFSET_2"
        const val KEY_CAL_GAIN_X = "KEY_PREF_CALIBRATION_GAIN_0"
        const val KEY_CAL_GAIN_Y = "KEY_PREF_CALIBRATION_GAIN_1"
        const val KEY_CAL_GAIN_Z = "KEY_PREF_CALIBRATION_GAIN_2"
        const val KEY_CAL_TIME = "KEY_PREF_CALIBRATION_TIME"
        const val KEY_CAL_IS_EXTENSIVE = "KEY_CAL_IS_EXTENSIVE"
        
        const val KEY_CAL_ANGLE_0 = "KEY_PREF_CALIBRATION_ANGLE_0"
        const val KEY_CAL_ANGLE_1 = "KEY_PREF_CALIBRATION_ANGLE_1"
        const val KEY_CAL_ANGLE_2 = "KEY_PREF_CALIBRATION_ANGLE_2"
        
        const val KEY_CAL_FREQ = "KEY_PREF_CALIBRATION_FREQ"

        /**
         * Each step pairs a 1-based index and user-facing texts with a predicate on raw x, y, z in
         * m/s². The thresholds 7.5 and 2.5 require the gravity axis to carry most of roughly 9.8
         * while the other axes stay near zero. Steps 1 and 6 test the same axis with opposite signs
         * of z: display up reads about +g, display down about −g.
         */
        val EXTENSIVE_STEPS = listOf(
            StepDef(1, "1/6: Flach (Display oben)", "Display nach oben flach hinlegen", "Uhr flach auf den Tisch legen.", { x, y, z -> z > 7.5f && Math.abs(x) < 2.5f && Math.abs(y) < 2.5f }),
            StepDef(2, "2/6: Linke Seite unten", "9-Uhr-Kante auf Tisch stellen", "Uhr auf die linke Kante stellen (anlehnen).", { x, y, _ -> x > 7.5f && Math.abs(y) < 2.5f }),
            StepDef(3, "3/6: Rechte Seite unten", "3-Uhr-Kante auf Tisch stellen", "Uhr auf die rechte Kante stellen.", { x, y, _ -> x < -7.5f && Math.abs(y) < 2.5f }),
            StepDef(4, "4/6: Aufrecht (12 Uhr oben)", "Senkrecht hinstellen, Display zu dir", "Uhr senkrecht anlehnen.", { x, y, z -> y > 7.5f && Math.abs(z) < 2.5f }),
            StepDef(5, "5/6: 180° gedreht aufrecht", "Aufrecht auf den Kopf stellen (6 Uhr oben)", "Uhr senkrecht kopfstehend anlehnen.", { x, y, z -> y < -7.5f && Math.abs(z) < 2.5f }),
            StepDef(6, "6/6: Flach umgedreht", "Display nach unten flach hinlegen", "Uhr mit Display nach unten flach hinlegen.", { x, y, z -> z < -7.5f && Math.abs(x) < 2.5f && Math.abs(y) < 2.5f })
        )

        fun loadSavedCalibration(context: Context): CalibrationResult {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing flag yields an unsuccessful result with every gain zero, so callers must
            // check success before applying the values.
            if (!prefs.getBoolean(KEY_IS_CALIBRATED, false)) {
                return CalibrationResult(false, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, false, null)
            }
            // meanG is not persisted and always loads as 0; missing gains fall back to 1 and
            // missing offsets to 0.
            return CalibrationResult(
                success = true,
                frequencyHz = prefs.getInt(KEY_CAL_FREQ, 100),
                offsetX = prefs.getFloat(KEY_CAL_OFFSET_X, 0f),
                offsetY = prefs.getFloat(KEY_CAL_OFFSET_Y, 0f),
                offsetZ = prefs.getFloat(KEY_CAL_OFFSET_Z, 0f),
                gainX = prefs.getFloat(KEY_CAL_GAIN_X, 1f),
                gainY = prefs.getFloat(KEY_CAL_GAIN_Y, 1f),
                gainZ = prefs.getFloat(KEY_CAL_GAIN_Z, 1f),
                meanG = 0f,
                isExtensive = prefs.getBoolean(KEY_CAL_IS_EXTENSIVE, false)
            )
        }

        /**
         * Clears every key saveCalibration writes plus the angle keys, so loadSavedCalibration
         * reports not calibrated afterwards.
         */
        fun resetCalibration(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_IS_CALIBRATED)
                .remove(KEY_CAL_OFFSET_X)
                .remove(KEY_CAL_OFFSET_Y)
                .remove(KEY_CAL_OFFSET_Z)
                .remove(KEY_CAL_GAIN_X)
                .remove(KEY_CAL_GAIN_Y)
                .remove(KEY_CAL_GAIN_Z)
                .remove(KEY_CAL_ANGLE_0)
                .remove(KEY_CAL_ANGLE_1)
                .remove(KEY_CAL_ANGLE_2)
                .remove(KEY_CAL_TIME)
                .remove(KEY_CAL_FREQ)
                .remove(KEY_CAL_IS_EXTENSIVE)
                .apply()
        }
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * A safe cast leaves this null when no vibrator service exists, and the feedback methods then
     * skip vibration.
     */
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    /**
     * The uncalibrated accelerometer is preferred and the standard one is the fallback;
     * onSensorChanged accepts either type and reads only the first three values.
     */
    private val accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /**
     * Volatile because cancelCalibration, the calibration coroutine on Dispatchers.Default and the
     * sensor callback may each touch this flag from different threads.
     */
    @Volatile
    private var isRunning = false
    /**
     * Set at start and used by evaluateQuickCalibration to turn the sample count into an effective
     * rate.
     */
    private var startTimeMs = 0L

    // Shared data sample storage
    private val accelSamples = ArrayList<FloatArray>()
    private val gyroSamples = ArrayList<FloatArray>()

    // Buffers for Extensive testing
    private val currentStepBuffer = ArrayList<FloatArray>()
    /**
     * One mean x, y, z triple per extensive step, indexed by loop position 0 to 5.
     */
    private val recordedStepMeans = Array(6) { FloatArray(3) }

    // Live sensor cache
    @Volatile
    var latestAx: Float = 0f
        /**
         * Written by each accelerometer event and polled every 50 ms by the extensive loop to test
         * the current pose.
         */
        private set
    @Volatile
    var latestAy: Float = 0f
        private set
    @Volatile
    var latestAz: Float = 0f
        private set

    fun startQuickCalibration(
        scope: CoroutineScope,
        durationSeconds: Int = 15,
        onProgress: (percent: Int, statusMessage: String) -> Unit,
        onComplete: (CalibrationResult) -> Unit
    ) {
        // A second start while a run is active is ignored without any callback.
        if (isRunning) return
        isRunning = true
        accelSamples.clear()
        gyroSamples.clear()
        startTimeMs = System.currentTimeMillis()

        // A period of 10000 µs requests 100 Hz; the rate actually delivered is measured afterwards
        // from the sample count.
        val rateMicros = 10000 // 100Hz
        accelSensor?.let { sensorManager.registerListener(this, it, rateMicros) }
        gyroSensor?.let { sensorManager.registerListener(this, it, rateMicros) }

        scope.launch(Dispatchers.Default) {
            val totalMs = durationSeconds * 1000L
            // With the default 15 seconds this loop runs 150 ticks of 100 ms each.
            val stepSize = 100L
            var elapsed = 0L

            while (isRunning && elapsed < totalMs) {
                delay(stepSize)
                elapsed += stepSize
                // Example: after 7500 of 15000 ms progress is 50, which switches the status text
                // to the analysis message.
                val progress = ((elapsed.toFloat() / totalMs.toFloat()) * 100f).toInt().coerceIn(0, 100)
                val secondsLeft = (totalMs - elapsed) / 1000f
                withContext(Dispatchers.Main) {
                    val statusStr = if (progress < 50) {
                        "Uhr absolut ruhig auf den ruhigen Tisch legen... (${String.format("%.1f", secondsLeft)}s)"
                    } else {
                        "Analyse ... (${String.format("%.1f", secondsLeft)}s)"
                    }
                    onProgress(progress, statusStr)
                }
            }

            // After cancellation the coroutine only unregisters and returns, so onComplete is
            // never called for a cancelled run.
            if (!isRunning) {
                stopListening()
                return@launch
            }

            // The listener is removed before evaluation so the sample lists stop growing while
            // they are read.
            stopListening()
            val result = evaluateQuickCalibration()

            if (result.success) {
                // Only successful results are persisted; a failure leaves any previously saved
                // calibration in place.
                saveCalibration(result)
                Log.i(TAG, "Quick Calibration SUCCESS: $result")
                withContext(Dispatchers.Main) {
                    playSuccessFeedback()
                    onComplete(result)
                }
            } else {
                Log.w(TAG, "Quick Calibration FAILED: ${result.errorMessage}")
                withContext(Dispatchers.Main) {
                    onComplete(result)
                }
            }
        }
    }

    fun startExtensiveCalibration(
        scope: CoroutineScope,
        onStepUpdate: (stepIndex: Int, totalSteps: Int, title: String, instructions: String, isReady: Boolean, settleProgress: Int) -> Unit,
        onComplete: (CalibrationResult) -> Unit
    ) {
        if (isRunning) return
        isRunning = true
        // The quick mode's lists are reset here too; the extensive mode itself works from
        // currentStepBuffer, which each step clears.
        startTimeMs = System.currentTimeMillis()
        accelSamples.clear()
        val rateMicros = 10000 // 100Hz
        accelSensor?.let { sensorManager.registerListener(this, it, rateMicros) }
        gyroSensor?.let { sensorManager.registerListener(this, it, rateMicros) }

        scope.launch(Dispatchers.Default) {
            // Iterate through steps sequentially. Step itself handles the requirement of being positioned!
            for (stepIndex in 0 until EXTENSIVE_STEPS.size) {
                val step = EXTENSIVE_STEPS[stepIndex]
                
                // Phase 1: Waiting for correct position (settle)
                synchronized(currentStepBuffer) {
                    // Each step starts from an empty buffer, so samples gathered during the pause
                    // after the previous step never count.
                    currentStepBuffer.clear()
                }
                
                var settledSamples = 0
                // At the requested 100 Hz, 300 samples correspond to about three seconds of
                // unbroken stillness.
                val requiredSettleSamples = 300 // ca 3.0 seconds settle period 
                
                while (isRunning && settledSamples < requiredSettleSamples) {
                    delay(50)
                    val x = latestAx
                    val y = latestAy
                    val z = latestAz
                    
                    val isCorrect = step.checkOrientation(x, y, z)
                    if (isCorrect) {
                        val count = synchronized(currentStepBuffer) { currentStepBuffer.size }
                        // The count comes from the buffer size, not from loop ticks, so it drops
                        // back whenever onSensorChanged clears the buffer on motion. Example: 150
                        // buffered samples give 50 percent settle progress.
                        settledSamples = count
                        val progressPercent = ((settledSamples.toFloat() / requiredSettleSamples.toFloat()) * 100f).toInt().coerceIn(0, 100)
                        withContext(Dispatchers.Main) {
                            onStepUpdate(step.stepIndex, EXTENSIVE_STEPS.size, step.title, step.guidance, true, progressPercent)
                        }
                    } else {
                        // Reset buffer if position broke
                        synchronized(currentStepBuffer) {
                            // Leaving the pose discards all samples so far, and the step must
                            // settle again from zero.
                            currentStepBuffer.clear()
                        }
                        settledSamples = 0
                        withContext(Dispatchers.Main) {
                            onStepUpdate(step.stepIndex, EXTENSIVE_STEPS.size, step.title, step.guidance, false, 0)
                        }
                    }
                }

                if (!isRunning) {
                    stopListening()
                    return@launch
                }

                // Step settled! Process the last 200 samples (2 seconds)
                val stepSamples = synchronized(currentStepBuffer) { currentStepBuffer.toList() }
                // The buffer may exceed 300 by the time it is copied; only the newest 200 samples,
                // about two seconds, form the step mean, dropping the start of the settle window.
                val trimmed = if (stepSamples.size >= 200) stepSamples.takeLast(200) else stepSamples
                
                var sumX = 0.0
                var sumY = 0.0
                var sumZ = 0.0
                for (s in trimmed) {
                    sumX += s[0]
                    sumY += s[1]
                    sumZ += s[2]
                }
                // Clamping to 1 keeps an empty sample list from dividing by zero; the mean is then
                // zero.
                val n = trimmed.size.toDouble().coerceAtLeast(1.0)
                recordedStepMeans[stepIndex] = floatArrayOf(
                    (sumX / n).toFloat(),
                    (sumY / n).toFloat(),
                    (sumZ / n).toFloat()
                )
                
                Log.i(TAG, "Step ${step.stepIndex}/6 complete: mean = (${recordedStepMeans[stepIndex][0]}, ${recordedStepMeans[stepIndex][1]}, ${recordedStepMeans[stepIndex][2]})")
                // The beep and vibration tell the user the pose has been captured and the watch
                // may be moved.
                playStepCompleteFeedback()

                // Announce the next step, then pause before recording it
                if (stepIndex < 5) {
                    val nextStep = EXTENSIVE_STEPS[stepIndex + 1]
                    withContext(Dispatchers.Main) {
                        onStepUpdate(nextStep.stepIndex, EXTENSIVE_STEPS.size, nextStep.title, nextStep.guidance, false, 0)
                    }
                    // The 2.5 s pause gives the user time to reach the next pose before its settle
                    // loop starts.
                    delay(2500)
                }
            }

            stopListening()

            // Calculate Offsets and Gains algebraic solve
            val x1 = recordedStepMeans[0] // Flat Up
            val x2 = recordedStepMeans[1] // Left down
            val x3 = recordedStepMeans[2] // Right down
            val x4 = recordedStepMeans[3] // Upright, 12 o'clock up
            val x5 = recordedStepMeans[4] // Upside down, 6 o'clock up
            val x6 = recordedStepMeans[5] // Flat Down

            // Opposite poses read about +g and −g on the same axis, so their average cancels
            // gravity and leaves the offset. Example: x readings 9.9 and −9.7 give offX = 0.1.
            val offX = (x2[0] + x3[0]) / 2f
            val offY = (x4[1] + x5[1]) / 2f
            val offZ = (x1[2] + x6[2]) / 2f

            // Span between opposite orientations is 2 g
            val gainX = (x2[0] - x3[0]) / 19.6133f
            val gainY = (x4[1] - x5[1]) / 19.6133f
            val gainZ = (x1[2] - x6[2]) / 19.6133f

            // Magnitude of the raw step 1 mean only, with no offset or gain applied.
            val meanG = Math.sqrt((x1[0] * x1[0] + x1[1] * x1[1] + x1[2] * x1[2]).toDouble()).toFloat()

            val result = CalibrationResult(
                success = true,
                frequencyHz = 100,
                offsetX = offX,
                offsetY = offY,
                offsetZ = offZ,
                gainX = gainX,
                gainY = gainY,
                gainZ = gainZ,
                meanG = meanG,
                isExtensive = true,
                errorMessage = null
            )

            Log.i(TAG, "Extensive Calibration SUCCESS: Offsets=($offX, $offY, $offZ), Gains=($gainX, $gainY, $gainZ)")
            
            // Saving, feedback and the callback all run on the main thread.
            withContext(Dispatchers.Main) {
                saveCalibration(result)
                playSuccessFeedback()
                onComplete(result)
            }
        }
    }

    fun cancelCalibration() {
        // Clearing the flag ends whichever polling loop is active at its next check and makes
        // onSensorChanged drop further events.
        isRunning = false
        stopListening()
    }

    private fun stopListening() {
        // A run that stops listening has ended, so the next start may go ahead. Exceptions from
        // unregistering are swallowed, so calling this when nothing is registered has no effect.
        isRunning = false
        try {
            sensorManager.unregisterListener(this)
        } catch (_: Exception) {}
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Events still delivered after cancellation or after a run are ignored.
        if (!isRunning || event == null) return

        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> {
                latestAx = event.values[0]
                latestAy = event.values[1]
                latestAz = event.values[2]
                synchronized(accelSamples) {
                    accelSamples.add(floatArrayOf(latestAx, latestAy, latestAz))
                }
                // The same locked buffer serves the extensive settle logic in both modes; in the
                // quick mode it fills but is never read.
                synchronized(currentStepBuffer) {
                    // Check stability for extensive mode - reset if motion/shaking detected (> 0.45f difference in Manhattan dist)
                    if (currentStepBuffer.size > 20) {
                        val last = currentStepBuffer.last()
                        // Example: last (0.1, 0.2, 9.8) and new (0.3, 0.1, 9.6) give 0.2 + 0.1 +
                        // 0.2 = 0.5, above 0.45, so the buffer restarts with the new sample.
                        val diff = Math.abs(latestAx - last[0]) + Math.abs(latestAy - last[1]) + Math.abs(latestAz - last[2])
                        if (diff > 0.45f) {
                            // Motion detected! Reset stable buffer
                            currentStepBuffer.clear()
                        }
                    }
                    currentStepBuffer.add(floatArrayOf(latestAx, latestAy, latestAz))
                }
            }
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> {
                synchronized(gyroSamples) {
                    gyroSamples.add(floatArrayOf(event.values[0], event.values[1], event.values[2]))
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun evaluateQuickCalibration(): CalibrationResult {
        // Uses wall time from start to evaluation, so the loop's own delays set the divisor.
        val elapsedSec = (System.currentTimeMillis() - startTimeMs) / 1000.0
        val aCount = accelSamples.size
        // Fewer than 200 samples, or a run of at most one second, fails before any statistics are
        // computed.
        if (elapsedSec <= 1.0 || aCount < 200) {
            return CalibrationResult(false, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, false, "Zu wenige Sensordaten empfangen (${aCount} Samples). Bitte erneut versuchen.")
        }

        // Example: 1500 samples in 15.0 s give 100 Hz, inside the accepted 80 to 145 Hz band.
        val accelFreq = (aCount / elapsedSec).toInt()
        if (accelFreq < 80 || accelFreq > 145) {
            return CalibrationResult(false, accelFreq, 0f, 0f, 0f, 0f, 0f, 0f, 0f, false, "Sensor-Frequenz unpassend (${accelFreq} Hz). In den Wear OS Display-Einstellungen Display-Timeout erhöhen!")
        }

        // When more than 200 samples exist, the first 100, about one second, are dropped to
        // exclude the time the watch was being set down.
        val validAccel = if (accelSamples.size > 200) accelSamples.drop(100) else accelSamples
        val validGyro = if (gyroSamples.size > 200) gyroSamples.drop(100) else gyroSamples

        // Gyroscope stability checks (anti-motion)
        var gMinX = Float.MAX_VALUE; var gMaxX = -Float.MAX_VALUE
        var gMinY = Float.MAX_VALUE; var gMaxY = -Float.MAX_VALUE
        var gMinZ = Float.MAX_VALUE; var gMaxZ = -Float.MAX_VALUE
        for (g in validGyro) {
            if (g[0] > gMaxX) gMaxX = g[0]
            if (g[0] < gMinX) gMinX = g[0]
            if (g[1] > gMaxY) gMaxY = g[1]
            if (g[1] < gMinY) gMinY = g[1]
            if (g[2] > gMaxZ) gMaxZ = g[2]
            if (g[2] < gMinZ) gMinZ = g[2]
        }

        // The largest peak-to-peak spread on any gyroscope axis above 0.4 counts as motion.
        val gyroRangeMax = maxOf(gMaxX - gMinX, gMaxY - gMinY, gMaxZ - gMinZ)
        if (gyroRangeMax > 0.4f) {
            return CalibrationResult(false, accelFreq, 0f, 0f, 0f, 0f, 0f, 0f, 0f, false, "Bewegung erkannt! Die Uhr muss während der Kalibrierung absolut ruhig liegen.")
        }

        // Accelerometer noise checks (anti-shaking)
        var axSum = 0.0
        var aySum = 0.0
        var azSum = 0.0
        var aMinX = Float.MAX_VALUE; var aMaxX = -Float.MAX_VALUE
        var aMinY = Float.MAX_VALUE; var aMaxY = -Float.MAX_VALUE
        var aMinZ = Float.MAX_VALUE; var aMaxZ = -Float.MAX_VALUE

        for (a in validAccel) {
            axSum += a[0]
            aySum += a[1]
            azSum += a[2]
            if (a[0] > aMaxX) aMaxX = a[0]
            if (a[0] < aMinX) aMinX = a[0]
            if (a[1] > aMaxY) aMaxY = a[1]
            if (a[1] < aMinY) aMinY = a[1]
            if (a[2] > aMaxZ) aMaxZ = a[2]
            if (a[2] < aMinZ) aMinZ = a[2]
        }

        // Any accelerometer axis spreading more than 0.5 m/s² peak to peak fails as shaking.
        val accelRangeMax = maxOf(aMaxX - aMinX, aMaxY - aMinY, aMaxZ - aMinZ)
        if (accelRangeMax > 0.5f) {
            return CalibrationResult(false, accelFreq, 0f, 0f, 0f, 0f, 0f, 0f, 0f, false, "Erschütterung erkannt! Die Uhr flach auf einen festen Tisch legen.")
        }

        val count = validAccel.size.toDouble()
        val aMeanX = (axSum / count).toFloat()
        val aMeanY = (aySum / count).toFloat()
        val aMeanZ = (azSum / count).toFloat()

        // Magnitude of the mean vector, used both for the z gain and as meanG in the result.
        val meanGCalc = Math.sqrt((aMeanX * aMeanX + aMeanY * aMeanY + aMeanZ * aMeanZ).toDouble()).toFloat()
        val standardG = SensorManager.GRAVITY_EARTH

        // The watch is expected to lie display up, so x and y should read zero and their means
        // become the offsets; z should read one standard g.
        val oX = aMeanX
        val oY = aMeanY
        // Example: mean z of 9.90 gives oZ = 9.90 − 9.80665 ≈ 0.093.
        val oZ = aMeanZ - standardG
        // The quick mode cannot separate gain from offset on x and y, so their gains stay at 1.
        val gX = 1.0f
        val gY = 1.0f
        // Example: magnitude 9.9006 gives gZ ≈ 1.0096; a magnitude of 7 or less keeps gZ at 1.
        val gZ = if (meanGCalc > 7.0f) meanGCalc / standardG else 1.0f

        return CalibrationResult(
            success = true,
            frequencyHz = accelFreq,
            offsetX = oX,
            offsetY = oY,
            offsetZ = oZ,
            gainX = gX,
            gainY = gY,
            gainZ = gZ,
            meanG = meanGCalc,
            isExtensive = false,
            errorMessage = null
        )
    }

    /**
     * Writes the flag, mode, rate, offsets and gains plus a wall-clock timestamp in one
     * asynchronous apply.
     */
    private fun saveCalibration(result: CalibrationResult) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        prefs.putBoolean(KEY_IS_CALIBRATED, true)
            .putBoolean(KEY_CAL_IS_EXTENSIVE, result.isExtensive)
            .putInt(KEY_CAL_FREQ, result.frequencyHz)
            .putFloat(KEY_CAL_OFFSET_X, result.offsetX)
            .putFloat(KEY_CAL_OFFSET_Y, result.offsetY)
            .putFloat(KEY_CAL_OFFSET_Z, result.offsetZ)
            .putFloat(KEY_CAL_GAIN_X, result.gainX)
            .putFloat(KEY_CAL_GAIN_Y, result.gainY)
            .putFloat(KEY_CAL_GAIN_Z, result.gainZ)
            .putLong(KEY_CAL_TIME, System.currentTimeMillis())
            .apply()
    }

    private fun playStepCompleteFeedback() {
        try {
            // Tone and vibration are each wrapped in their own try, so a failure of one still lets
            // the other run.
            val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, 500)
        } catch (_: Exception) {}
        try {
            vibrator?.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    private fun playSuccessFeedback() {
        try {
            // Louder and longer than the per-step beep so the user can tell a finished calibration
            // from a finished step.
            val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 250)
            Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, 500)
        } catch (_: Exception) {}
        try {
            vibrator?.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }
}
