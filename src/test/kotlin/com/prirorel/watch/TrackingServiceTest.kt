/*
 * Runs TrackingService directly through a Robolectric ServiceController, without the activity.
 * Tests send action intents, call service methods, inject GPS fixes and timed sensor streams, then
 * check the shared state, saved session files, recovery logs, wake lock, vibration, speech and
 * sensor registrations. Each test creates a fresh service after WatchHost.resetApp and destroys it
 * afterwards. The last test exercises MadgwickQuaternion on its own.
 */
package com.prirorel.watch

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.location.Location
import android.os.SystemClock
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import com.prirorel.watch.WatchHost.app
import com.prirorel.watch.WatchHost.createService
import com.prirorel.watch.WatchHost.sendSensor
import com.prirorel.watch.WatchHost.state
import com.prirorel.watch.WatchHost.waitFor
import com.prirorel.watch.sensor.MadgwickQuaternion
import com.prirorel.watch.service.TrackingService
import com.prirorel.watch.storage.SessionRecord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Instant
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private lateinit var controller: ServiceController<TrackingService>
    private var startId = 1

    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        // Each call gets the next startId, as a real sequence of starts would.
        controller.withIntent(Intent(app, TrackingService::class.java).setAction(action).apply(extras)).startCommand(0, startId++)
    }

    private val sessionsDir get() = File(app.filesDir, "sessions")
    private val recoveryDir get() = File(app.filesDir, "recovery")

    @Before
    fun setUp() {
        WatchHost.resetApp()
        controller = createService()
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    @Test
    fun startAndStopIntentsRecordAndSaveASession() {
        // A stop with no session running saves nothing.
        send(TrackingService.ACTION_STOP)
        assertTrue(sessionsDir.list().isNullOrEmpty())

        send(TrackingService.ACTION_START)
        assertTrue(state.isRecording)
        // Starting a session also turns the water lock on and holds a wake lock.
        assertTrue(state.isWaterLocked)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(waitFor(5.0) { state.durationS >= 1 })

        send(TrackingService.ACTION_STOP)
        assertFalse(state.isRecording)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        val files = sessionsDir.listFiles()!!
        assertEquals(1, files.size)
        val saved = Gson().fromJson(files[0].readText(), SessionRecord::class.java)
        assertEquals("Kitesession", saved.title)
        assertEquals(Instant.ofEpochSecond(saved.id.removePrefix("sess_").toLong() / 1000).toString(), saved.date)
        assertTrue(saved.durationS >= 1)
        assertTrue(recoveryDir.list().isNullOrEmpty())
    }

    /**
     * Calibration, compass listening and recording are all running when the service is destroyed,
     * and no sensor listener may remain.
     */
    @Test
    fun destroyedServiceLeavesNoSensorRegistered() {
        val service = controller.get()
        service.startQuickCalibration()
        service.startCompassCalibration()
        service.startCompassListening()
        send(TrackingService.ACTION_START)
        controller.destroy()
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager
        assertEquals(emptyList<Any>(), shadowOf(sensorManager).listeners)
    }

    @Test
    fun simulatedJumpStartsASessionAndTakesStringDoubleOrDefaultValues() {
        // Extras given as strings are parsed. The saved curve is expected to have five points at
        // quarter steps of the airtime.
        send(TrackingService.ACTION_SIMULATE_JUMP) { putExtra("height", "2.0"); putExtra("airtime", "1.0") }
        assertTrue(state.isRecording)
        assertEquals(1, state.totalJumps)
        assertEquals(2.0, state.lastJumpHeightM, 0.0)
        assertEquals(1.0, state.lastAirtimeS, 0.0)
        val line = File(recoveryDir, "unsaved_jumps.jsonl").readLines().single()
        assertTrue(line, line.contains("\"curve\":[{\"timestamp\":0.0,\"height\":0.0},{\"timestamp\":0.25,\"height\":1.4}," +
            "{\"timestamp\":0.5,\"height\":2.0},{\"timestamp\":0.75,\"height\":1.4},{\"timestamp\":1.0,\"height\":0.0}]"))

        send(TrackingService.ACTION_SIMULATE_JUMP) { putExtra("height", 3.0); putExtra("airtime", 1.5) }
        assertEquals(3.0, state.lastJumpHeightM, 0.0)
        // An unparseable height falls back to 5.0 m with an airtime of 3.2 s.
        send(TrackingService.ACTION_SIMULATE_JUMP) { putExtra("height", "hoch") }
        assertEquals(5.0, state.lastJumpHeightM, 0.0)
        assertEquals(3.2, state.lastAirtimeS, 0.0)
        assertEquals(3, state.totalJumps)
        assertEquals(5.0, state.maxJumpHeight, 0.0)

        val saved = controller.get().stopSession()!!
        assertEquals(3, saved.totalJumps)
        // The average of 2.0, 3.0 and 5.0 is 3.333…, saved as 3.33.
        assertEquals(3.33, saved.avgHeightM, 0.0)
    }

    @Test
    fun gpsFixesBecomeNumberedPointsInKnots() {
        send(TrackingService.ACTION_START)
        // Reflection reaches the GPS tracker's location callback so fixes can be injected without
        // a location provider.
        val tracker = TrackingService::class.java.getDeclaredField("gpsTracker").apply { isAccessible = true }.get(controller.get())
        val callback = tracker.javaClass.getDeclaredField("callback").apply { isAccessible = true }.get(tracker) as LocationCallback
        for (speed in listOf(5.0f, 2.0f)) {
            callback.onLocationResult(LocationResult.create(listOf(Location("gps").apply {
                latitude = 54.3; longitude = 10.1; this.speed = speed; time = 1000L
            })))
        }
        // The current speed follows the second fix, while the maximum keeps the first one's 9.7
        // kn.
        assertEquals(3.8, state.currentSpeedKts, 0.0)
        assertEquals(9.7, state.maxSpeedKts, 0.0)
        assertEquals(2, File(recoveryDir, "unsaved_gps.jsonl").readLines().size)

        val saved = controller.get().stopSession()!!
        // Fixes are numbered from 1 in arrival order.
        assertEquals(listOf(1, 2), saved.gps.map { it.idx })
        assertEquals(9.7, saved.maxSpeedKts, 0.0)
    }

    /** Sensor time counts from boot, as a watch's SensorEvent.timestamp does; the session starts now. */
    private var sensorTimeNs = SystemClock.elapsedRealtimeNanos()

    /**
     * Accelerometer (m/s², z up) and a still gyroscope at 100 Hz: rest, an upward push, free fall,
     * a 150 ms landing that brings the speed back to zero, rest.
     */
    private fun feedJump(pushMs: Int, push: Float, fallMs: Int) {
        // Each phase sends ms / 10 samples, 10 ms apart; the gyroscope and accelerometer share a
        // timestamp.
        fun phase(ms: Int, az: Float) = repeat(ms / 10) {
            sendSensor(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f, sensorTimeNs)
            sendSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, az, sensorTimeNs)
            sensorTimeNs += 10_000_000L
        }
        val g = 9.80665f
        phase(7000, g)
        phase(pushMs, g + push)
        phase(fallMs, 0f)
        // The landing cancels the speed left over. Push gives +push·pushMs, the fall adds
        // −g·fallMs, and 150 ms of extra force returns it to zero. For push 20, pushMs 200 and
        // fallMs 900: (8825.985 − 4000) / 150 ≈ 32.17 m/s² above g.
        phase(150, g + (g * fallMs - push * pushMs) / 150f)
        phase(2000, g)
    }

    @Test
    fun ballisticJumpInTheSensorStreamIsRecorded() {
        val service = controller.get()
        send(TrackingService.ACTION_START)
        // A 100 ms push followed by 400 ms at zero g must not count as a jump.
        feedJump(pushMs = 100, push = 20f, fallMs = 400)   // a hop: never takes off
        service.setMinJumpHeight(2.0)
        feedJump(pushMs = 200, push = 20f, fallMs = 900)   // about 1.2 m, below 2.0 m
        assertEquals(0, state.totalJumps)

        service.setMinJumpHeight(1.0)
        service.setVibrateThreshold(1.0)
        service.setVoiceCoachEnabled(true)
        // The same jump as before now clears the 1.0 m minimum and the 1.0 m vibration threshold,
        // with the voice coach on.
        feedJump(pushMs = 200, push = 20f, fallMs = 900)
        assertEquals(1, state.totalJumps)
        assertEquals(1.2, state.lastJumpHeightM, 0.25)
        assertEquals(1.1, state.lastAirtimeS, 0.1)
        assertEquals(1, File(recoveryDir, "unsaved_jumps.jsonl").readLines().size)
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
        // The vibration pattern expected for a jump above the threshold.
        assertEquals(listOf(0L, 180L, 100L, 180L, 100L, 260L), shadowOf(vibrator).pattern.toList())
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
        // The spoken text is the height with one decimal in the German locale.
        assertEquals(String.format(Locale.GERMAN, "%.1f Meter", state.lastJumpHeightM), spoken)

        // on the session's wall clock: takeoff at the third push, 9.65 + 10.25 + 7 s of sensor time
        // after the start, and the landing window closes in the 28th second
        val saved = service.stopSession()!!
        val jump = saved.jumps.single()
        assertEquals(26_900.0, (jump.timestamp - saved.id.removePrefix("sess_").toLong()).toDouble(), 200.0)
        assertEquals("0m 28s", jump.sessionTime)
    }

    /** The engine's orientation filter: gyro rates turn it over dtSec, and the gravity of a held tilt keeps it there. */
    @Test
    fun orientationFilterTurnsByGyroOverTimeAndHoldsATilt() {
        val q = MadgwickQuaternion()
        // 100 updates of π/2 rad/s about x, each 0.01 s long, make a 90° turn. Both checked
        // components should then be √0.5 ≈ 0.7071.
        repeat(100) { q.update((Math.PI / 2).toFloat(), 0f, 0f, 0f, 0f, 0f, 0.5f, 0.01) }
        val half = Math.sqrt(0.5).toFloat()
        assertEquals(half, q.q1, 0.01f)
        assertEquals(half, q.q2, 0.01f)
        // A steady gravity of 9.81 on y with no rotation for another second keeps the same values.
        repeat(100) { q.update(0f, 0f, 0f, 0f, 9.81f, 0f, 0.5f, 0.01) }
        assertEquals(half, q.q1, 0.01f)
        assertEquals(half, q.q2, 0.01f)
    }
}
