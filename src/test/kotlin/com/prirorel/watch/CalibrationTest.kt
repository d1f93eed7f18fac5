/*
 * Runs sensor and compass calibration end to end through screen clicks on an activity launched by
 * WatchHost. Synthetic accelerometer, gyroscope, rotation-vector and magnetic events are sent
 * paced to wall-clock time, and results are checked through the shared state, toasts, on-screen
 * texts and what SensorCalibrator or the preferences have saved. Each test starts from
 * WatchHost.resetApp and a fresh launch, and tearDown closes the host. Calibration progress
 * depends on real elapsed time, so feed keeps sending samples until a condition holds or a time
 * limit runs out.
 */
package com.prirorel.watch

import android.content.Context
import android.hardware.Sensor
import com.prirorel.watch.WatchHost.app
import com.prirorel.watch.WatchHost.click
import com.prirorel.watch.WatchHost.idle
import com.prirorel.watch.WatchHost.launch
import com.prirorel.watch.WatchHost.sendSensor
import com.prirorel.watch.WatchHost.state
import com.prirorel.watch.WatchHost.texts
import com.prirorel.watch.WatchHost.waitFor
import com.prirorel.watch.sensor.SensorCalibrator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import kotlin.math.sin

/** Sensor and compass calibration from the screen, with sensor events in real time. */
@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
    /**
     * The compass restore test replaces host with one that reuses the activity but has a new
     * service, so this is a var.
     */
    private lateinit var host: WatchHost.Launched
    /**
     * A getter instead of a stored value, so each use reads whichever host is current.
     */
    private val activity get() = host.activity.get()

    @Before
    fun setUp() {
        WatchHost.resetApp()
        host = launch()
    }

    @After
    fun tearDown() = host.close()

    /** Accelerometer [pose] and gyroscope [gyro] at 100 Hz of real time until [done] holds. */
    private fun feed(seconds: Double, pose: () -> FloatArray, gyro: (Int) -> Float = { 0f }, done: () -> Boolean): Boolean {
        // Time is measured from the start of the call, so the rate stays near 100 Hz even when
        // idle or a check takes long.
        val start = System.nanoTime()
        var sent = 0
        while (System.nanoTime() - start < seconds * 1e9) {
            // The number of 10 ms slots elapsed so far. After 35 ms, due is 3, so three
            // accelerometer and gyroscope pairs have been sent; after a slow pass the inner loop
            // catches up in one burst.
            val due = (System.nanoTime() - start) / 10_000_000L
            while (sent < due) {
                val a = pose()
                sendSensor(Sensor.TYPE_ACCELEROMETER, a[0], a[1], a[2])
                // The gyroscope lambda gets the running sample index, so a test can alternate
                // values per sample.
                sendSensor(Sensor.TYPE_GYROSCOPE, gyro(sent), 0f, 0f)
                sent++
            }
            // Lets queued work on the main looper run before done() reads the state.
            idle()
            // Returns true at the first check where done holds; if the time runs out first, the
            // result is false.
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    /**
     * Close to flat with small x and y tilts. The quick-run test expects offsets x = 0.1 and z =
     * 9.9 − 9.80665 = 0.09335 from this pose.
     */
    private val flat = floatArrayOf(0.1f, -0.05f, 9.9f)

    /** The quick run has sampled its 15 s: no more events, as the calibrator now reads its samples. */
    private fun finished() = state.calibrationProgressPercent == 100 || !state.isCalibrating

    @Test
    fun quickCalibrationOfAStillWatchIsSavedAndApplied() {
        click(activity, "Schnell-Kalibrierung")
        assertTrue(state.isCalibrating)
        assertTrue(feed(25.0, { flat }) { finished() })
        assertTrue(waitFor { !state.isCalibrating })
        assertTrue(state.calibrationPhaseMessage, state.isCalibrated)
        // The rate is measured from samples fed in real time at a nominal 100 Hz. The wide range
        // absorbs scheduler jitter.
        assertTrue(state.calibrationSamplingHz in 80..145)
        assertTrue(ShadowToast.showedToast("Kalibriert (${state.calibrationSamplingHz} Hz)!"))
        assertEquals(0.1f, state.calibrationOffsetX, 0.001f)
        // Only z carries gravity in the flat pose, so its offset is the reading minus standard
        // gravity.
        assertEquals(9.9f - 9.80665f, state.calibrationOffsetZ, 0.001f)
        val saved = SensorCalibrator.loadSavedCalibration(app)
        assertTrue(saved.success && !saved.isExtensive)
        // The saved gain must equal the shown scale exactly, with zero tolerance.
        assertEquals(state.calibrationScaleZ, saved.gainZ, 0f)
        assertTrue("Kalibriert" in texts(activity))
    }

    @Test
    fun quickCalibrationFailsWhenTheWatchTurns() {
        click(activity, "Schnell-Kalibrierung")
        // The gyroscope x rate alternates 0 and 0.5 sample by sample, which the run must treat as
        // movement and reject.
        assertTrue(feed(25.0, { flat }, { n -> if (n % 2 == 0) 0f else 0.5f }) { finished() })
        assertTrue(waitFor { !state.isCalibrating })
        val message = "Bewegung erkannt! Die Uhr muss während der Kalibrierung absolut ruhig liegen."
        assertEquals(message, state.calibrationPhaseMessage)
        assertTrue(ShadowToast.showedToast(message))
        assertFalse(state.isCalibrated)

        // the run has ended: a retry goes ahead
        click(activity, "Schnell-Kalibrierung")
        // After the failed run has ended, a new run starts and its progress rises above zero
        // within 2 s.
        assertTrue(feed(2.0, { flat }) { state.calibrationProgressPercent > 0 })
        click(activity, "Abbrechen")
    }

    @Test
    fun cancelStopsTheRunAndNoRunStartsWhileRecording() {
        click(activity, "Manueller Sprung")
        assertTrue(state.isCalibrating)
        click(activity, "Abbrechen")
        assertFalse(state.isCalibrating)
        // After the cancel, events keep arriving for 0.3 s. Then the message is captured and a
        // further 0.5 s must bring no toast and no message change; feed returning false proves the
        // run is really stopped.
        feed(0.3, { flat }) { false }
        val message = state.calibrationPhaseMessage
        assertFalse(feed(0.5, { flat }) { ShadowToast.shownToastCount() > 0 || state.calibrationPhaseMessage != message })

        click(activity, "START")
        // While a session is recording, the 6-pose calibration does not start.
        click(activity, "6-Stufen-Kalibrierung")
        assertFalse(state.isCalibrating)
        click(activity, "STOP")
    }

    @Test
    fun sixPoseCalibrationSolvesOffsetsAndGainsThenResets() {
        // Six poses, one per step. The plus axes read 9.9 and the minus axes −9.7, so each offset
        // is (9.9 − 9.7) / 2 = 0.1 and each gain is (9.9 + 9.7) / (2 · 9.80665) = 19.6 / 19.6133 ≈
        // 0.9993, which the checks below expect.
        val poses = listOf(floatArrayOf(0f, 0f, 9.9f), floatArrayOf(9.9f, 0f, 0f), floatArrayOf(-9.7f, 0f, 0f),
            floatArrayOf(0f, 9.9f, 0f), floatArrayOf(0f, -9.7f, 0f), floatArrayOf(0f, 0f, -9.7f))
        // calibrationCurrentStep counts from 1, so the fed pose always follows the step the
        // calibrator is on.
        val pose = { poses[state.calibrationCurrentStep - 1] }
        click(activity, "6-Stufen-Kalibrierung")
        assertEquals("Uhr flach auf den Tisch legen.", state.calibrationActionMessage)

        // display down is not step 1's pose
        assertFalse(feed(1.0, { floatArrayOf(0f, 0f, -9.7f) }) { state.calibrationProgressPercent > 0 })
        // the settle progress falls back when the watch moves
        assertTrue(feed(10.0, pose) { state.isSnapshotPhase && state.calibrationProgressPercent >= 50 })
        // A single 10.6 m/s² spike on z has to push the settle progress back below 30.
        sendSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 10.6f)
        assertTrue(feed(2.0, pose) { state.calibrationProgressPercent < 30 })

        // A linked set records each step title once, in the order seen, for comparison with
        // EXTENSIVE_STEPS.
        val titles = linkedSetOf<String>()
        assertTrue(feed(60.0, pose) {
            titles += state.calibrationStepMessage
            if (state.calibrationCurrentStep == 2) assertEquals("Uhr auf die linke Kante stellen (anlehnen).", state.calibrationActionMessage)
            state.calibrationCurrentStep == 6 && state.calibrationProgressPercent == 100
        })
        assertTrue(waitFor { !state.isCalibrating })
        assertEquals(SensorCalibrator.EXTENSIVE_STEPS.map { it.title }, titles.toList())
        assertTrue(ShadowToast.showedToast("6-Stufen-Kalibrierung erfolgreich!"))
        assertTrue(state.isExtensiveCalibrated)
        for (offset in listOf(state.calibrationOffsetX, state.calibrationOffsetY, state.calibrationOffsetZ)) assertEquals(0.1f, offset, 0.001f)
        for (scale in listOf(state.calibrationScaleX, state.calibrationScaleY, state.calibrationScaleZ)) assertEquals(19.6f / 19.6133f, scale, 0.001f)
        assertTrue(SensorCalibrator.loadSavedCalibration(app).isExtensive)
        // A new run after a finished one starts again and reaches its snapshot phase before it is
        // cancelled.
        click(activity, "6-Stufen-Kalibrierung")
        assertTrue(feed(2.0, pose) { state.isSnapshotPhase && state.calibrationProgressPercent > 0 })
        click(activity, "Abbrechen")

        click(activity, "Kalibrierung zurücksetzen")
        assertTrue(ShadowToast.showedToast("Kalibrierung zurückgesetzt"))
        assertFalse(state.isCalibrated)
        assertEquals(1f, state.calibrationScaleX, 0f)
        // After a reset the scale is back to 1 and no saved calibration loads.
        assertFalse(SensorCalibrator.loadSavedCalibration(app).success)
        assertTrue("Nicht kalibriert" in texts(activity))
    }

    /** A rotation-vector event for a turn of [degrees] about one device axis (0 = x, 1 = y, 2 = z). */
    private fun turn(axis: Int, degrees: Double) {
        val v = FloatArray(3)
        // within ±180° the quaternion's scalar part is positive, as the sensor leaves it out
        v[axis] = sin(Math.toRadians((degrees + 540) % 360 - 180) / 2).toFloat()
        sendSensor(Sensor.TYPE_ROTATION_VECTOR, v[0], v[1], v[2])
        // Processes the event before the caller reads the heading.
        idle()
    }

    @Test
    fun liveCompassShowsHeadingAndFieldStrength() {
        click(activity, "Kompass Start")
        turn(2, -90.0)
        // The field (30, 40, 0) has magnitude √(900 + 1600) = 50 µT. After the −90° turn about z,
        // the expected heading is 90°.
        sendSensor(Sensor.TYPE_MAGNETIC_FIELD, 30f, 40f, 0f)
        idle()
        assertEquals(90f, state.headingDeg, 0.01f)
        assertEquals(50f, state.magneticFieldMicroTesla, 0.01f)
        assertTrue(texts(activity).toString(), "90° · 50,0 µT" in texts(activity))

        click(activity, "Kompass Stop")
        // With the compass stopped, a further turn must leave the heading at its last value.
        turn(2, -180.0)
        assertEquals(90f, state.headingDeg, 0.01f)
    }

    @Test
    fun compassCalibrationCoversAllDirectionsAndIsRestored() {
        click(activity, "Kompass kalibrieren")
        assertEquals("ACHTER-SCHLEIFE STARTEN", state.compassStatus)
        // Four yaw angles centred in the first four 45° bins (22.5°, 67.5°, 112.5°, 157.5°). The
        // test expects 41 % and accuracy 0 after them.
        for (bin in 0 until 4) turn(2, -(22.5 + 45 * bin))
        assertEquals(41, state.compassProgressPercent)
        assertEquals(0, state.compassAccuracy)
        assertEquals("SCHWENKEN FORTSETZEN", state.compassStatus)
        click(activity, "Kompass-Kal. stoppen")
        assertFalse(state.isCompassCalibrating)
        // A fifth bin after stopping must not move the progress.
        turn(2, -(22.5 + 45 * 4))
        assertEquals(41, state.compassProgressPercent)

        click(activity, "Kompass kalibrieren")
        // Starting again resets the progress to 0, so coverage from the stopped run is not kept.
        assertEquals(0, state.compassProgressPercent)
        for (bin in 0 until 8) turn(2, -(22.5 + 45 * bin))
        // All eight yaw bins, then ±40° tilts about x and y, bring the progress to 100 %.
        for (tilt in listOf(-40.0, 40.0)) { turn(0, tilt); turn(1, tilt) }
        assertEquals(100, state.compassProgressPercent)
        assertEquals("OPTIMAL KALIBRIERT", state.compassStatus)
        assertTrue(state.isCompassCalibrated && !state.isCompassCalibrating)

        // a new service restores the calibration
        host.service.destroy()
        WatchHost.resetApp()
        host = WatchHost.Launched(host.activity, WatchHost.createService())
        assertTrue(state.isCompassCalibrated)
        assertEquals(3, state.compassAccuracy)

        click(activity, "Kompass zurücksetzen")
        assertFalse(state.isCompassCalibrated)
        assertEquals("BEREIT", state.compassStatus)
        // The default of true means this only passes when "compass_calibrated" is stored as false,
        // not when the key is missing.
        assertFalse(app.getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE).getBoolean("compass_calibrated", true))
    }
}
