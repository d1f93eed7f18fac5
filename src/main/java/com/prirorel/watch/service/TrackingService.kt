/*
 * Records a jump-and-GPS session in a foreground Android service and publishes everything the UI
 * shows through one shared MutableStateFlow held in the companion object. onCreate loads
 * preferences and saved calibration into that state, then builds the jump detector and GPS
 * tracker. Their callbacks feed onJumpRecorded and the GPS handler, which add to in-memory lists
 * and to the repository's recovery log. startSession and stopSession bracket a recording: start
 * takes the wake lock, enters the foreground and starts the sensors and a one-second timer thread,
 * while stop halts them, builds a SessionRecord, saves it and stops the service. Start intents,
 * bound callers using LocalBinder and holders of currentInstance all reach the same public
 * methods.
 */
package com.prirorel.watch.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.util.Log
import com.prirorel.watch.sensor.CalibrationResult
import com.prirorel.watch.sensor.CompassCalibrator
import com.prirorel.watch.sensor.GpsPoint
import com.prirorel.watch.sensor.GpsTracker
import com.prirorel.watch.sensor.HeightPoint
import com.prirorel.watch.sensor.JumpDetector
import com.prirorel.watch.sensor.JumpEvent
import com.prirorel.watch.sensor.SensorCalibrator
import com.prirorel.watch.storage.SessionRecord
import com.prirorel.watch.storage.SessionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * State is split between private fields (session id, start time, recorded lists) and
 * liveStateFlow. The isRecording flag in the flow, not a field, gates startSession, stopSession
 * and both calibration starts.
 */
class TrackingService : Service() {

    companion object {
        private const val TAG = "priroRel:TrackingService"
        
        /**
         * Intent actions dispatched in onStartCommand. Any other or missing action does nothing,
         * but the method still returns START_STICKY.
         */
        const val ACTION_START = "com.prirorel.watch.action.START"
        const val ACTION_STOP = "com.prirorel.watch.action.STOP"
        const val ACTION_TOGGLE_LOCK = "com.prirorel.watch.action.TOGGLE_LOCK"
        const val ACTION_SIMULATE_JUMP = "com.prirorel.watch.action.SIMULATE_JUMP"

        // Global state access for local binding (singleton)
        val liveStateFlow: MutableStateFlow<LiveSessionState> = MutableStateFlow(LiveSessionState())

        // Reference to service instance for direct method calls
        var currentInstance: TrackingService? = null
    }

    /**
     * Returned from onBind for every bind; callers reach this instance through getService.
     */
    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): TrackingService = this@TrackingService
    }

    /**
     * Coroutine scope on the main dispatcher, handed to SensorCalibrator as the scope for its
     * quick and extensive calibration runs.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    private lateinit var repository: SessionRepository
    private lateinit var jumpDetector: JumpDetector
    private lateinit var gpsTracker: GpsTracker
    private var wakeLock: PowerManager.WakeLock? = null
    private var vibrator: Vibrator? = null
    private var textToSpeech: TextToSpeech? = null

    /**
     * Set in startSession. It feeds the timer thread, the simulated jump's elapsed time, the
     * session id and the stored date string.
     */
    private var startTimestamp = 0L
    private var currentSessionId = ""
    /**
     * Volatile because the timer thread reads it while startSession, stopSession and onDestroy
     * write it from another thread. Setting it to false ends the loop at its next check.
     */
    @Volatile
    private var isRunningTimer = false
    private var durationTimerThread: Thread? = null

    /**
     * In-memory copies of the current session's jumps and GPS points, cleared at start and copied
     * into the SessionRecord at stop. The repository also receives each item as it arrives.
     */
    private val recordedJumps = mutableListOf<JumpEvent>()
    private val recordedGps = mutableListOf<GpsPoint>()

    private lateinit var sensorCalibrator: SensorCalibrator
    private lateinit var compassCalibrator: CompassCalibrator
    /**
     * Non-null only while startCompassListening's listener is registered; stopCompassListening
     * uses it to unregister and then clears it.
     */
    private var compassListener: SensorEventListener? = null

    override fun onCreate() {
        super.onCreate()
        // Published first so code that holds only the companion can call into this instance.
        currentInstance = this
        Log.i(TAG, "TrackingService onCreate")

        repository = SessionRepository(this)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        sensorCalibrator = SensorCalibrator(this)
        compassCalibrator = CompassCalibrator(this)

        // Load user preferences from SharedPreferences
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        // Defaults apply when a key was never written: voice coach off, vibration on, interval 1,
        // vibration threshold 3.0 m, minimum jump height 1.0 m, always-on display on and auto
        // water lock on.
        val voiceCoachEnabled = prefs.getBoolean("voice_coach_enabled", false)
        val vibrationEnabled = prefs.getBoolean("vibration_enabled", true)
        val vibrateIntervalM = prefs.getInt("vibrate_interval_m", 1)
        val vibrateThresholdM = prefs.getFloat("vibrate_threshold_m", 3.0f).toDouble()
        // Mount mode defaults to WRIST and is pushed to both the state and the detector;
        // setMountMode changes it later.
        val mountMode = prefs.getString("mount_mode", "WRIST") ?: "WRIST"
        val highSensitivity = prefs.getBoolean("high_sensitivity", false)
        val customMinHeight = prefs.getFloat("min_jump_height_m", 1.0f).toDouble()
        val alwaysOnDisplay = prefs.getBoolean("always_on_display", true)
        val autoWaterLock = prefs.getBoolean("auto_water_lock", true)
        val isCompassCalibrated = prefs.getBoolean("compass_calibrated", false)

        // Load saved sensor calibration
        val savedCal = SensorCalibrator.loadSavedCalibration(this)

        // copy keeps every field not named here, because the flow lives in the companion and
        // outlives a single service instance in the same process.
        liveStateFlow.value = liveStateFlow.value.copy(
            voiceCoachEnabled = voiceCoachEnabled,
            vibrationEnabled = vibrationEnabled,
            vibrateIntervalM = vibrateIntervalM,
            vibrateThresholdM = vibrateThresholdM,
            mountMode = mountMode,
            highSensitivity = highSensitivity,
            customMinHeight = customMinHeight,
            alwaysOnDisplay = alwaysOnDisplay,
            autoWaterLock = autoWaterLock,
            compassAccuracy = if (isCompassCalibrated) SensorManager.SENSOR_STATUS_ACCURACY_HIGH else SensorManager.SENSOR_STATUS_UNRELIABLE,
            isCompassCalibrated = isCompassCalibrated,
            isCalibrated = savedCal.success,
            isExtensiveCalibrated = savedCal.isExtensive,
            calibrationSamplingHz = savedCal.frequencyHz,
            calibrationOffsetX = savedCal.offsetX,
            calibrationOffsetY = savedCal.offsetY,
            calibrationOffsetZ = savedCal.offsetZ,
            calibrationScaleX = savedCal.gainX,
            calibrationScaleY = savedCal.gainY,
            calibrationScaleZ = savedCal.gainZ
        )

        // Recover crashed session if any and not currently recording
        if (!liveStateFlow.value.isRecording) {
            // Runs only when the shared flow shows no recording, so a service recreated during a
            // live session does not recover over it.
            repository.recoverCrashedSessionIfAny()
        }

        // Initialize Voice Coach (TTS)
        try {
            // TTS initializes asynchronously, so the language is applied only once the callback
            // reports SUCCESS. A constructor exception is logged and leaves textToSpeech null.
            textToSpeech = TextToSpeech(this) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech?.language = Locale.GERMAN
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "TTS init error: ${e.message}")
        }

        // Create WakeLock for long session robustness
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Partial wake lock keeps the CPU running with the screen off. It is only created here;
        // startSession acquires it with a timeout.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "priroRel:TrackingWakeLock"
        )

        // The channel must exist before startForeground posts the notification from
        // buildNotification, which uses the same channel id.
        createNotificationChannel()

        // Initialize JumpDetector with calibration and sensitivity settings
        jumpDetector = JumpDetector(this) { jump ->
            onJumpRecorded(jump)
        }
        // Detector settings are applied before any startSession calls jumpDetector.start; later
        // changes arrive through the setters below.
        if (savedCal.success) {
            jumpDetector.setCalibration(savedCal)
        }
        jumpDetector.setMountMode(mountMode)
        jumpDetector.setHighSensitivity(highSensitivity)
        jumpDetector.setCustomMinHeight(customMinHeight)

        // Initialize GPS Tracker
        gpsTracker = GpsTracker(this) { point ->
            recordedGps.add(point)
            // Each GPS point is written to the recovery log right after the in-memory add, then
            // forwarded to the detector for its postprocessing.
            repository.appendUnsavedGps(point)
            // Pass GPS data to the jump detector for postprocessing
            jumpDetector.updateGps(
                lat = point.lat,
                lng = point.lng,
                speedKts = point.speedKts
            )
            // Update state live for the wrist UI
            val currentMax = liveStateFlow.value.maxSpeedKts
            // Running maximum of speed. For example, a stored max of 18.0 and a new point at 21.4
            // give 21.4. onJumpRecorded also raises this same field from takeoff speeds.
            val newMax = max(currentMax, point.speedKts)
            liveStateFlow.value = liveStateFlow.value.copy(
                currentSpeedKts = point.speedKts,
                maxSpeedKts = newMax
            )
        }
    }

    // --- Interactive Configuration and Calibration Control ---

    fun setVoiceCoachEnabled(enabled: Boolean) {
        // Each setter writes the preference with apply, which is asynchronous, and mirrors the
        // value into the flow. This flag is read by onJumpRecorded on the next jump.
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("voice_coach_enabled", enabled).apply()
        liveStateFlow.value = liveStateFlow.value.copy(voiceCoachEnabled = enabled)
    }

    /**
     * Read at session start, stop, water-lock toggle and each jump to decide whether to vibrate.
     */
    fun setVibrationEnabled(enabled: Boolean) {
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("vibration_enabled", enabled).apply()
        liveStateFlow.value = liveStateFlow.value.copy(vibrationEnabled = enabled)
    }

    /**
     * The interval is stored and published as given, without rounding.
     */
    fun setVibrateInterval(intervalM: Int) {
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("vibrate_interval_m", intervalM).apply()
        liveStateFlow.value = liveStateFlow.value.copy(vibrateIntervalM = intervalM)
    }

    fun setVibrateThreshold(thresholdM: Double) {
        // Rounds to one decimal, then clamps to 0.1–50.0. For example, 2.46 becomes 2.5, 0.04
        // rounds to 0.0 and is raised to 0.1, and 80 becomes 50.0.
        val cleanThreshold = (Math.round(thresholdM * 10.0) / 10.0).coerceIn(0.1, 50.0)
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putFloat("vibrate_threshold_m", cleanThreshold.toFloat()).apply()
        liveStateFlow.value = liveStateFlow.value.copy(vibrateThresholdM = cleanThreshold)
    }

    fun setMountMode(mode: String) {
        // Any value other than BOARD, ignoring case, becomes WRIST. For example, "board" gives
        // BOARD and "chest" gives WRIST.
        val cleanMode = mode.uppercase(Locale.ROOT).let { if (it == "BOARD") "BOARD" else "WRIST" }
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("mount_mode", cleanMode).apply()
        jumpDetector.setMountMode(cleanMode)
        liveStateFlow.value = liveStateFlow.value.copy(mountMode = cleanMode)
    }

    fun setHighSensitivity(enabled: Boolean) {
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("high_sensitivity", enabled).apply()
        // Pushed to the detector immediately, so a running session picks it up without a restart.
        jumpDetector.setHighSensitivity(enabled)
        liveStateFlow.value = liveStateFlow.value.copy(highSensitivity = enabled)
    }

    fun setMinJumpHeight(heightM: Double) {
        // Same rounding and 0.1–50.0 clamp as the vibration threshold. For example, 1.25 becomes
        // Math.round(12.5) = 13, then 1.3.
        val cleanHeight = (Math.round(heightM * 10.0) / 10.0).coerceIn(0.1, 50.0)
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putFloat("min_jump_height_m", cleanHeight.toFloat()).apply()
        jumpDetector.setCustomMinHeight(cleanHeight)
        liveStateFlow.value = liveStateFlow.value.copy(customMinHeight = cleanHeight)
    }

    fun setAlwaysOnDisplay(enabled: Boolean) {
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("always_on_display", enabled).apply()
        // Stored and mirrored into the flow only; this class does not otherwise act on it.
        liveStateFlow.value = liveStateFlow.value.copy(alwaysOnDisplay = enabled)
    }

    fun setAutoWaterLock(enabled: Boolean) {
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("auto_water_lock", enabled).apply()
        // Takes effect at the next startSession, which copies autoWaterLock into isWaterLocked.
        liveStateFlow.value = liveStateFlow.value.copy(autoWaterLock = enabled)
    }

    // --- Compass calibration control ---

    fun startCompassListening() {
        // Returns without action if there is no SensorManager. Either sensor may be absent and is
        // then simply not registered.
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val rotSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // Unregisters any earlier listener first, so repeated calls do not leave two listeners
        // delivering events.
        stopCompassListening()
        compassListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                when (event.sensor.type) {
                    Sensor.TYPE_ROTATION_VECTOR -> {
                        val rotMatrix = FloatArray(9)
                        SensorManager.getRotationMatrixFromVector(rotMatrix, event.values)
                        val orientation = FloatArray(3)
                        SensorManager.getOrientation(rotMatrix, orientation)
                        
                        // The azimuth from getOrientation is in radians, from −π to π. It is
                        // converted to degrees and shifted into 0–360; for example, −90° becomes
                        // 270°.
                        var heading = Math.toDegrees(orientation[0].toDouble()).toFloat()
                        if (heading < 0f) {
                            heading += 360f
                        }

                        liveStateFlow.value = liveStateFlow.value.copy(headingDeg = heading)
                    }
                    Sensor.TYPE_MAGNETIC_FIELD -> {
                        val bx = event.values[0]
                        val by = event.values[1]
                        val bz = event.values[2]
                        // Field strength in µT as the vector length of the three axes. For
                        // example, (30, 40, 0) gives 50.
                        val magnitude = sqrt(bx * bx + by * by + bz * bz)
                        liveStateFlow.value = liveStateFlow.value.copy(magneticFieldMicroTesla = magnitude)
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // No-op
            }
        }
        // Both sensors share one listener at SENSOR_DELAY_UI, and the when on sensor type routes
        // each event.
        if (magSensor != null) {
            sensorManager.registerListener(compassListener, magSensor, SensorManager.SENSOR_DELAY_UI)
        }
        if (rotSensor != null) {
            sensorManager.registerListener(compassListener, rotSensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stopCompassListening() {
        // Does nothing when no listener is registered. unregisterListener with only the listener
        // removes it from every sensor it was registered on.
        compassListener?.let { listener ->
            val sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            sensorManager?.unregisterListener(listener)
            compassListener = null
        }
    }

    fun startCompassCalibration() {
        stopCompassListening() // Release the live compass listener before calibrating
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        liveStateFlow.value = liveStateFlow.value.copy(
            compassProgressPercent = 0,
            compassStatus = "ACHTER-SCHLEIFE STARTEN",
            isCompassCalibrating = true
        )
        
        // The first callback streams progress, heading, field strength, accuracy and status into
        // the flow. The second runs on completion and persists compass_calibrated, so the next
        // onCreate restores the flag.
        compassCalibrator.start(
            { progress, heading, fieldMicroTesla, accuracy, status ->
                liveStateFlow.value = liveStateFlow.value.copy(
                    compassAccuracy = accuracy,
                    headingDeg = heading,
                    magneticFieldMicroTesla = fieldMicroTesla,
                    compassProgressPercent = progress,
                    compassStatus = status
                )
            },
            {
                // The preferences object captured above is reused when the completion callback
                // fires later.
                prefs.edit().putBoolean("compass_calibrated", true).apply()
                liveStateFlow.value = liveStateFlow.value.copy(
                    isCompassCalibrated = true,
                    isCompassCalibrating = false
                )
            }
        )
    }

    fun stopCompassCalibration() {
        // Stops the calibrator and any live listener, then clears only the calibrating flag;
        // isCompassCalibrated keeps its value.
        compassCalibrator.stop()
        stopCompassListening()
        liveStateFlow.value = liveStateFlow.value.copy(isCompassCalibrating = false)
    }

    fun resetCompassCalibration() {
        val prefs = getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("compass_calibrated", false).apply()
        // Clears the stored flag so the next onCreate reports accuracy 0, and resets the
        // calibrator and the progress shown.
        compassCalibrator.reset()
        liveStateFlow.value = liveStateFlow.value.copy(
            compassProgressPercent = 0,
            compassStatus = "BEREIT",
            isCompassCalibrated = false
        )
    }

    fun startQuickCalibration(onFinished: (Boolean, String) -> Unit = { _, _ -> }) {
        // Refuses to start while recording or while another calibration runs; onFinished is not
        // called in that case.
        if (liveStateFlow.value.isRecording || liveStateFlow.value.isCalibrating) return

        // The flow switches to calibrating before the calibrator starts, so the UI and the guard
        // above see it at once.
        liveStateFlow.value = liveStateFlow.value.copy(
            isCalibrating = true,
            calibrationMode = "QUICK",
            calibrationCurrentStep = 1,
            calibrationTotalSteps = 1,
            calibrationStepMessage = "SCHNELL-TEST (15s)",
            calibrationActionMessage = "Uhr flach & ruhig auf den Tisch legen...",
            isSnapshotPhase = true,
            calibrationProgressPercent = 0,
            calibrationPhaseMessage = "Uhr flach & ruhig hinlegen..."
        )

        // 15-second run. Its progress callback updates only the percent and phase message.
        sensorCalibrator.startQuickCalibration(
            scope = serviceScope,
            durationSeconds = 15,
            onProgress = { progress, message ->
                liveStateFlow.value = liveStateFlow.value.copy(
                    calibrationProgressPercent = progress,
                    calibrationPhaseMessage = message
                )
            },
            onComplete = { result ->
                if (result.success) {
                    // Update jump detector dynamically with new gain/offset
                    jumpDetector.setCalibration(result)

                    // On success the flow takes the new offsets, gains and sampling rate, and
                    // marks the calibration as quick by setting isExtensiveCalibrated to false.
                    liveStateFlow.value = liveStateFlow.value.copy(
                        isCalibrating = false,
                        isCalibrated = true,
                        isExtensiveCalibrated = false,
                        calibrationProgressPercent = 100,
                        calibrationPhaseMessage = "Kalibriert (${result.frequencyHz} Hz)!",
                        calibrationSamplingHz = result.frequencyHz,
                        calibrationOffsetX = result.offsetX,
                        calibrationOffsetY = result.offsetY,
                        calibrationOffsetZ = result.offsetZ,
                        calibrationScaleX = result.gainX,
                        calibrationScaleY = result.gainY,
                        calibrationScaleZ = result.gainZ
                    )
                    // The caller's callback receives the same message that the UI shows.
                    onFinished(true, "Kalibriert (${result.frequencyHz} Hz)!")
                } else {
                    liveStateFlow.value = liveStateFlow.value.copy(
                        isCalibrating = false,
                        calibrationProgressPercent = 0,
                        calibrationPhaseMessage = result.errorMessage ?: "Kalibrierung fehlgeschlagen"
                    )
                    // On failure the previous calibration values and isCalibrated stay in the
                    // flow; only progress and message are reset.
                    onFinished(false, result.errorMessage ?: "Fehlgeschlagen")
                }
            }
        )
    }

    fun startExtensiveCalibration(onFinished: (Boolean, String) -> Unit = { _, _ -> }) {
        // Same guard as the quick run: no start while recording or while a calibration is already
        // running.
        if (liveStateFlow.value.isRecording || liveStateFlow.value.isCalibrating) return

        liveStateFlow.value = liveStateFlow.value.copy(
            isCalibrating = true,
            calibrationMode = "EXTENSIVE",
            calibrationCurrentStep = 1,
            calibrationTotalSteps = 6,
            calibrationStepMessage = "1/6: Flach (Display oben)",
            calibrationActionMessage = "Uhr flach auf den Tisch legen.",
            isSnapshotPhase = true,
            calibrationProgressPercent = 0,
            calibrationPhaseMessage = "Position 1 einnehmen..."
        )

        // Six-step run. Each progress callback carries the step index, total, step and action
        // texts, the pose flag and the settle percent, all copied into the flow.
        sensorCalibrator.startExtensiveCalibration(
            scope = serviceScope,
            onStepUpdate = { currentStep, totalSteps, stepMsg, actionMsg, isReady, progress ->
                liveStateFlow.value = liveStateFlow.value.copy(
                    calibrationCurrentStep = currentStep,
                    calibrationTotalSteps = totalSteps,
                    calibrationStepMessage = stepMsg,
                    calibrationActionMessage = actionMsg,
                    isSnapshotPhase = isReady,
                    calibrationProgressPercent = progress
                )
            },
            onComplete = { result ->
                if (result.success) {
                    // Update jump detector dynamically with new gain/offset
                    jumpDetector.setCalibration(result)

                    // Same result mapping as the quick run, except that isExtensiveCalibrated is
                    // set.
                    liveStateFlow.value = liveStateFlow.value.copy(
                        isCalibrating = false,
                        isCalibrated = true,
                        isExtensiveCalibrated = true,
                        calibrationProgressPercent = 100,
                        calibrationPhaseMessage = "6-Stufen-Kalibrierung erfolgreich!",
                        calibrationSamplingHz = result.frequencyHz,
                        calibrationOffsetX = result.offsetX,
                        calibrationOffsetY = result.offsetY,
                        calibrationOffsetZ = result.offsetZ,
                        calibrationScaleX = result.gainX,
                        calibrationScaleY = result.gainY,
                        calibrationScaleZ = result.gainZ
                    )
                    onFinished(true, "6-Stufen-Kalibrierung erfolgreich!")
                } else {
                    liveStateFlow.value = liveStateFlow.value.copy(
                        isCalibrating = false,
                        calibrationProgressPercent = 0,
                        calibrationPhaseMessage = result.errorMessage ?: "Kalibrierung fehlgeschlagen"
                    )
                    onFinished(false, result.errorMessage ?: "Fehlgeschlagen")
                }
            }
        )
    }

    fun startCalibration(onFinished: (Boolean, String) -> Unit = { _, _ -> }) {
        // The generic entry point always delegates to the quick calibration.
        startQuickCalibration(onFinished)
    }

    fun cancelCalibration() {
        // Cancels the calibrator and clears the calibrating flag. The calibration values in the
        // flow are left as they were.
        sensorCalibrator.cancelCalibration()
        liveStateFlow.value = liveStateFlow.value.copy(
            isCalibrating = false,
            calibrationProgressPercent = 0,
            calibrationPhaseMessage = "Kalibrierung abgebrochen"
        )
    }

    fun resetCalibration() {
        // Clears the stored calibration, hands the detector an unsuccessful CalibrationResult and
        // resets the flow to neutral values: offsets 0 and scales 1.
        SensorCalibrator.resetCalibration(this)
        jumpDetector.setCalibration(CalibrationResult(false))
        liveStateFlow.value = liveStateFlow.value.copy(
            isCalibrated = false,
            isExtensiveCalibrated = false,
            calibrationSamplingHz = 0,
            calibrationOffsetX = 0f,
            calibrationOffsetY = 0f,
            calibrationOffsetZ = 0f,
            calibrationScaleX = 1f,
            calibrationScaleY = 1f,
            calibrationScaleZ = 1f,
            calibrationPhaseMessage = "Kalibrierung zurückgesetzt"
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand action: ${intent?.action}")
        // A null intent, which a sticky restart can deliver, matches no branch.
        when (intent?.action) {
            ACTION_START -> startSession()
            ACTION_STOP -> stopSession()
            ACTION_TOGGLE_LOCK -> toggleWaterLock()
            ACTION_SIMULATE_JUMP -> {
                // Accepts height and airtime either as string extras, which are parsed, or as
                // double extras. An unparsable or missing string falls back to the double extra,
                // with defaults of 5.0 m and 3.2 s.
                val height = intent.getStringExtra("height")?.toDoubleOrNull() ?: intent.getDoubleExtra("height", 5.0)
                val airtime = intent.getStringExtra("airtime")?.toDoubleOrNull() ?: intent.getDoubleExtra("airtime", 3.2)
                simulateJumpEvent(height, airtime)
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    // Injects a simulated jump, starting a session if none is recording
    fun simulateJumpEvent(heightM: Double, airtimeS: Double) {
        // Starts a real session first, so the simulated jump is recorded, checkpointed and counted
        // like a detected one.
        if (!liveStateFlow.value.isRecording) {
            startSession()
        }

        val jumpIndex = recordedJumps.size + 1
        // Elapsed session time; for example, 125 s gives "2m 5s".
        val durationS = ((System.currentTimeMillis() - startTimestamp) / 1000).coerceAtLeast(0L)
        val elapsedStr = "${durationS / 60}m ${durationS % 60}s"

        // Build a sinusoidal height curve
        val heightCurve = mutableListOf<HeightPoint>()
        // The curve starts and ends at height 0. Between these, samples every 0.25 s follow
        // heightM·sin(π·t/airtime), rounded to 0.01 s and 0.1 m.
        heightCurve.add(HeightPoint(0.0, 0.0))
        
        var step = 0.25
        // With an airtime of 1.0 s and a height of 2.0 m, the loop yields t = 0.25, 0.5 and 0.75
        // with heights 1.4, 2.0 and 1.4, then the end point (1.0, 0.0). An airtime of 0.25 s or
        // less gives only the two end points.
        while (step < airtimeS) {
            val x = step / airtimeS
            val y = heightM * sin(Math.PI * x)
            heightCurve.add(HeightPoint(
                timestamp = (Math.round(step * 100.0) / 100.0),
                height = (Math.round(y * 10.0) / 10.0)
            ))
            step += 0.25
        }
        heightCurve.add(HeightPoint((Math.round(airtimeS * 100.0) / 100.0), 0.0))

        // Takeoff speed is at least 20, or the current speed if that is higher. The G values are
        // fixed, and timestamp is placed airtime seconds before now.
        val fakeJump = JumpEvent(
            id = jumpIndex,
            heightM = (Math.round(heightM * 10.0) / 10.0),
            airtimeS = (Math.round(airtimeS * 100.0) / 100.0),
            takeoffSpeedKts = max(20.0, liveStateFlow.value.currentSpeedKts),
            takeoffG = 2.8,
            landingG = 3.8,
            timestamp = System.currentTimeMillis() - (airtimeS * 1000).toLong(),
            sessionTime = elapsedStr,
            curve = heightCurve
        )

        // Goes through the same path as detector jumps: list, recovery log, feedback and live
        // stats.
        onJumpRecorded(fakeJump)
        Log.i(TAG, "Simulated jump injected: ${fakeJump.heightM}m, ${fakeJump.airtimeS}s (Total: ${recordedJumps.size})")
    }

    fun startSession() {
        // The guard reads the shared flow, so a second start intent during a recording is ignored.
        if (liveStateFlow.value.isRecording) {
            Log.w(TAG, "Session is already recording")
            return
        }

        Log.i(TAG, "Starting Session...")
        
        // Vibrate to confirm start (150ms single pulse)
        if (liveStateFlow.value.vibrationEnabled) {
            try {
                vibrator?.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
            } catch (e: Exception) {
                Log.w(TAG, "Vibrator exception: ${e.message}")
            }
        }

        // Acquire WakeLock for 4 hours
        try {
            // 4 × 60 × 60 × 1000 = 14,400,000 ms timeout, so the lock expires by itself if
            // stopSession never runs.
            wakeLock?.acquire(4 * 60 * 60 * 1000L)
        } catch (e: Exception) {
            Log.w(TAG, "WakeLock acquire exception: ${e.message}")
        }

        // Call startForeground with the location service type
        try {
            val notification = buildNotification()
            // Location foreground type with notification id 1001. If this throws, the error is
            // logged and the session still starts.
            startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (e: Exception) {
            Log.e(TAG, "startForeground failed: ${e.message}", e)
        }

        // The session id is "sess_" followed by the start time in milliseconds.
        startTimestamp = System.currentTimeMillis()
        currentSessionId = "sess_$startTimestamp"
        // The lists are cleared only here, so they keep the previous session's data until the next
        // start.
        recordedJumps.clear()
        recordedGps.clear()

        // Prepare live recovery
        repository.initLiveRecovery(currentSessionId, startTimestamp, "Kitespot")

        // Counters are reset for the new session. The water lock starts engaged when autoWaterLock
        // is on.
        liveStateFlow.value = liveStateFlow.value.copy(
            isRecording = true,
            durationS = 0,
            lastJumpHeightM = 0.0,
            lastAirtimeS = 0.0,
            lastJumpDistanceM = 0.0,
            maxJumpHeight = 0.0,
            currentSpeedKts = 0.0,
            maxSpeedKts = 0.0,
            totalJumps = 0,
            isWaterLocked = liveStateFlow.value.autoWaterLock
        )

        // Start jump detection
        jumpDetector.start(startTimestamp)

        // Start GPS
        gpsTracker.start()

        // Launch real-time duration timer thread
        isRunningTimer = true
        // Each loop recomputes the duration from the wall clock instead of counting ticks, so late
        // wakeups do not accumulate drift. An interrupt during sleep ends the loop immediately.
        durationTimerThread = Thread {
            while (isRunningTimer) {
                val elapsed = (System.currentTimeMillis() - startTimestamp) / 1000
                liveStateFlow.update { it.copy(durationS = elapsed) }
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }.apply {
            start()
        }

        Log.i(TAG, "Session successfully started!")
    }

    fun stopSession(): SessionRecord? {
        // Returns null when nothing is recording, so a stop intent without a session has no
        // effect.
        if (!liveStateFlow.value.isRecording) {
            return null
        }

        Log.i(TAG, "Stopping Session...")

        // Vibrate to confirm stop (double pulse)
        if (liveStateFlow.value.vibrationEnabled) {
            try {
                // Waveform of 0 ms delay, 100 on, 100 off, 100 on, which gives two pulses; -1
                // plays it once. Exceptions are ignored.
                vibrator?.vibrate(VibrationEffect.createWaveform(
                    longArrayOf(0, 100, 100, 100),
                    -1 // No repeat
                ))
            } catch (e: Exception) {
            }
        }

        // Clearing the flag and interrupting the sleep together end the timer loop.
        isRunningTimer = false
        durationTimerThread?.interrupt()

        // Stop jump detection
        jumpDetector.stop()

        // Stop GPS
        gpsTracker.stop()

        // Compile session statistics
        val durationS = (System.currentTimeMillis() - startTimestamp) / 1000
        // Empty lists give 0.0 for every statistic. The average height is truncated, not rounded,
        // to two decimals; for example, a mean of 2.3478 gives 234, then 2.34.
        val maxH = if (recordedJumps.isNotEmpty()) recordedJumps.maxOf { it.heightM } else 0.0
        val avgH = if (recordedJumps.isNotEmpty()) recordedJumps.map { it.heightM }.average().let { (it * 100).toInt() / 100.0 } else 0.0
        val maxA = if (recordedJumps.isNotEmpty()) recordedJumps.maxOf { it.airtimeS } else 0.0
        val maxGpsSpeed = if (recordedGps.isNotEmpty()) recordedGps.maxOf { it.speedKts } else 0.0
        val maxJumpSpeed = if (recordedJumps.isNotEmpty()) recordedJumps.maxOf { it.takeoffSpeedKts } else 0.0
        // The session's max speed is the higher of the best GPS speed and the best jump takeoff
        // speed.
        val overallMaxSpeed = max(maxGpsSpeed, maxJumpSpeed)

        // Start time formatted in UTC as an ISO-style string using Locale.US digits.
        val dateIsoStr = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(startTimestamp))

        // The lists are copied, so the record stays unchanged when the live lists are cleared at
        // the next start.
        val finalSession = SessionRecord(
            id = currentSessionId.ifEmpty { "sess_$startTimestamp" },
            title = "Kitesession",
            spot = "Kitespot",
            date = dateIsoStr,
            durationS = durationS,
            totalJumps = recordedJumps.size,
            maxHeightM = maxH,
            avgHeightM = avgH,
            maxAirtimeS = maxA,
            maxSpeedKts = overallMaxSpeed,
            jumps = ArrayList(recordedJumps),
            gps = ArrayList(recordedGps)
        )

        // Persist the session and clear live recovery
        repository.saveSession(finalSession)
        // Recovery data is cleared only after saveSession, so any interruption before this point
        // still leaves the checkpointed data.
        repository.clearLiveRecovery()

        // Reset State
        liveStateFlow.value = liveStateFlow.value.copy(
            isRecording = false,
            isWaterLocked = false
        )

        // Release WakeLock
        wakeLock?.let {
            // Released only if still held, because the 4-hour timeout may already have released
            // it.
            if (it.isHeld) it.release()
        }

        // Stop foreground and self
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Removes the notification and ends the started state; onDestroy follows once no client is
        // bound.
        stopSelf()
        
        Log.i(TAG, "Session saved: ${finalSession.id} with ${finalSession.totalJumps} jumps")
        return finalSession
    }

    fun toggleWaterLock() {
        // Toggles whether or not a session is recording; stopSession always sets it back to false.
        val newState = !liveStateFlow.value.isWaterLocked
        liveStateFlow.value = liveStateFlow.value.copy(isWaterLocked = newState)

        // Short buzz to confirm water locking
        if (liveStateFlow.value.vibrationEnabled) {
            try {
                vibrator?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
            } catch (e: Exception) {
            }
        }
        Log.i(TAG, "WaterLock toggled: $newState")
    }

    private fun triggerSurfrJumpVibration(heightM: Double) {
        // Jumps below the threshold produce no vibration. With a threshold of 3.0, a 2.8 m jump is
        // skipped and a 3.0 m jump vibrates.
        val threshold = liveStateFlow.value.vibrateThresholdM
        if (heightM < threshold) {
            Log.i(TAG, "Jump height $heightM m < vibration threshold $threshold m -> keine Vibration")
            return
        }

        // Three full-amplitude pulses of 180, 180 and 260 ms, separated by 100 ms gaps. The zero
        // amplitudes mark the silent segments, and -1 plays the pattern once.
        val timings = longArrayOf(0, 180, 100, 180, 100, 260)
        val amplitudes = intArrayOf(0, 255, 0, 255, 0, 255)
        vibrator?.vibrate(
            VibrationEffect.createWaveform(
                timings,
                amplitudes,
                -1
            )
        )
    }

    /**
     * Single sink for detector and simulated jumps. The list add comes first, so totalJumps below
     * equals the list size including this jump.
     */
    private fun onJumpRecorded(jump: JumpEvent) {
        recordedJumps.add(jump)

        // Crash-safe checkpoint write
        repository.appendUnsavedJump(jump)

        // Haptic feedback for jumps at or above the vibration threshold
        if (liveStateFlow.value.vibrationEnabled) {
            // Vibration and speech exceptions are swallowed, so they do not prevent the stats
            // update below.
            try {
                triggerSurfrJumpVibration(jump.heightM)
            } catch (e: Exception) {
                // Ignore
            }
        }

        // Voice Coach audible feedback
        if (liveStateFlow.value.voiceCoachEnabled) {
            try {
                // The German locale formats with a decimal comma; for example, 2.46 gives "2,5
                // Meter". QUEUE_FLUSH drops any unfinished announcement, and the utterance id is
                // unique per jump id.
                val text = String.format(Locale.GERMAN, "%.1f Meter", jump.heightM)
                textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "jump_${jump.id}")
            } catch (e: Exception) {
                // Ignore
            }
        }

        // Update live stats wrapper
        val newMaxH = max(liveStateFlow.value.maxJumpHeight, jump.heightM)
        // Takeoff speed also raises the live max speed, matching the maximum computed in
        // stopSession.
        val newMaxSpeed = max(liveStateFlow.value.maxSpeedKts, jump.takeoffSpeedKts)

        // lastJumpDistanceM comes from the jump itself. The simulated path leaves distanceM at
        // whatever JumpEvent defaults to.
        liveStateFlow.value = liveStateFlow.value.copy(
            lastJumpHeightM = jump.heightM,
            lastAirtimeS = jump.airtimeS,
            lastJumpDistanceM = jump.distanceM,
            maxJumpHeight = newMaxH,
            maxSpeedKts = newMaxSpeed,
            totalJumps = recordedJumps.size
        )

        Log.i(TAG, "Jump recorded: ${jump.heightM}m, airtime ${jump.airtimeS}s, dist ${jump.distanceM}m")
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification silent. Calling this on every onCreate is
        // harmless, because an existing channel id is not duplicated.
        val channel = NotificationChannel(
            "prirorel_tracking_channel",
            "priroRel Tracking Service",
            NotificationManager.IMPORTANCE_LOW
        )
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // Uses the channel id from createNotificationChannel; setOngoing keeps the notification
        // from being swiped away during a session.
        return Notification.Builder(this, "prirorel_tracking_channel")
            .setContentTitle("priroRel Kitesession aktiv")
            .setContentText("Zeichnet Sprünge und GPS auf")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the companion reference only if it still points to this instance, so a newer
        // instance that is already registered stays in place.
        if (currentInstance == this) {
            currentInstance = null
        }
        try {
            // The TTS engine is stopped and shut down, and any exception is ignored.
            textToSpeech?.stop()
            textToSpeech?.shutdown()
            textToSpeech = null
        } catch (e: Exception) {
        }
        // The timer, sensors, GPS, calibration runs and wake lock are also released here, which
        // covers a destroy without stopSession.
        isRunningTimer = false
        durationTimerThread?.interrupt()
        jumpDetector.stop()
        gpsTracker.stop()
        stopCompassListening()
        compassCalibrator.stop()
        sensorCalibrator.cancelCalibration()
        serviceScope.cancel()
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        Log.i(TAG, "TrackingService onDestroy")
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The same LocalBinder is returned for every intent.
        return binder
    }
}
