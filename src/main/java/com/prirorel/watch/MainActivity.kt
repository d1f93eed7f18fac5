/*
 * Hosts the watch UI and connects it to TrackingService, whose static liveStateFlow drives the
 * Compose screen and whose currentInstance receives every user action. onCreate sets up the
 * window, may recover a crashed session, requests permissions, binds the service and builds the
 * screen. Starting and stopping go through both service intents and direct calls. Finished
 * sessions are uploaded through DashboardSyncManager, and stored ones are read back from
 * SessionRepository for a full sync. Hardware key callbacks implement the water lock: a long press
 * toggles it, and a short press while locked only shows a hint.
 */
package com.prirorel.watch

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.prirorel.watch.service.TrackingService
import com.prirorel.watch.storage.SessionRepository
import com.prirorel.watch.sync.DashboardSyncManager
import com.prirorel.watch.ui.SessionScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; the UI callbacks below
     * use TrackingService.currentInstance instead.
     */
    private var trackingService: TrackingService? = null
    /**
     * Becomes true only once onServiceConnected has run; onDestroy calls unbindService only when
     * it is true.
     */
    private var isBound = false

    private lateinit var syncManager: DashboardSyncManager
    private lateinit var repository: SessionRepository

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast requires the service to return a TrackingService.LocalBinder; any other
            // IBinder throws ClassCastException here.
            val binder = service as TrackingService.LocalBinder
            trackingService = binder.getService()
            isBound = true
        }

        // Android calls this when the service's connection is lost unexpectedly, not on a normal
        // unbindService.
        override fun onServiceDisconnected(className: ComponentName) {
            isBound = false
            trackingService = null
        }
    }

    // Multi-Permission Launcher für GPS & Sensoren
    private val requestPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        // A permission missing from the result map counts as denied through the ?: false default.
        // POST_NOTIFICATIONS is not checked, so denying only notifications shows no toast.
        val sensorsGranted = permissions[Manifest.permission.BODY_SENSORS] ?: false
        
        if (!fineLocationGranted || !sensorsGranted) {
            Toast.makeText(this, "GPS & Sensoren werden für priroRel benötigt!", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keeps the screen on from the start; the first run of the AOD LaunchedEffect below clears
        // it again if alwaysOnDisplay is false.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        syncManager = DashboardSyncManager(this)
        repository = SessionRepository(this)

        // Abgestürzte Session wiederherstellen, falls gerade nicht aufgenommen wird
        if (!TrackingService.liveStateFlow.value.isRecording) {
            // Recovery runs only when no recording is active, so data from a live session is not
            // treated as crashed.
            val recovered = repository.recoverCrashedSessionIfAny()
            if (recovered != null) {
                Toast.makeText(this, "Session wiederhergestellt (${recovered.totalJumps} Sprünge)!", Toast.LENGTH_LONG).show()
            }
        }

        // Multi-Permission Flow triggern
        checkAndRequestPermissions()

        // Service sofort binden
        val serviceIntent = Intent(this, TrackingService::class.java)
        // BIND_AUTO_CREATE creates the service if needed, but binding alone does not make it a
        // foreground service; startTracking does that.
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)

        setContent {
            // collectAsState recomposes the screen on every emission of the service's shared state
            // flow.
            val state by TrackingService.liveStateFlow.collectAsState()

            // Reagieren auf AOD-Änderungen zur Laufzeit
            LaunchedEffect(state.alwaysOnDisplay) {
                if (state.alwaysOnDisplay) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            // Reagieren auf Wasser-Sperre zur Laufzeit
            LaunchedEffect(state.isWaterLocked) {
                // FLAG_NOT_TOUCHABLE makes the window ignore touch, but hardware key events still
                // arrive, which is why unlocking is done in onKeyLongPress.
                if (state.isWaterLocked) {
                    // Touch-Eingaben blockieren
                    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                } else {
                    // Sperre gelöst: Touch-Eingaben wieder erlauben
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            }

            // Every callback uses currentInstance?.; while no service instance exists, the action
            // silently does nothing. The first calibration callbacks show the message text passed
            // to them as a short toast.
            SessionScreen(
                state = state,
                onStartTracking = { startTracking() },
                onStopTracking = { stopTracking() },
                onToggleWaterLock = { TrackingService.currentInstance?.toggleWaterLock() },
                onPerformSync = { performSync() },
                onToggleVoiceCoach = { enabled -> TrackingService.currentInstance?.setVoiceCoachEnabled(enabled) },
                onToggleVibration = { enabled -> TrackingService.currentInstance?.setVibrationEnabled(enabled) },
                onSetMountMode = { mountMode -> TrackingService.currentInstance?.setMountMode(mountMode) },
                onSetVibrateInterval = { intervalM -> TrackingService.currentInstance?.setVibrateInterval(intervalM) },
                onSetVibrateThreshold = { threshM -> TrackingService.currentInstance?.setVibrateThreshold(threshM) },
                onToggleHighSensitivity = { enabled -> TrackingService.currentInstance?.setHighSensitivity(enabled) },
                onSetMinJumpHeight = { heightM -> TrackingService.currentInstance?.setMinJumpHeight(heightM) },
                onStartManualJump = {
                    TrackingService.currentInstance?.startQuickCalibration { _, msg ->
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                },
                onStartAutoCalibration = {
                    TrackingService.currentInstance?.startQuickCalibration { _, msg ->
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                },
                onStartCustomCalibration = {
                    TrackingService.currentInstance?.startExtensiveCalibration { _, msg ->
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                },
                onCancelCalibration = { TrackingService.currentInstance?.cancelCalibration() },
                onResetCalibration = { 
                    TrackingService.currentInstance?.resetCalibration()
                    Toast.makeText(this, "Kalibrierung zurückgesetzt", Toast.LENGTH_SHORT).show()
                },
                onToggleAOD = { enabled ->
                    TrackingService.currentInstance?.setAlwaysOnDisplay(enabled)
                    if (enabled) {
                        // The flag is changed at once here, without waiting for the service to
                        // emit the new alwaysOnDisplay value that the LaunchedEffect reacts to.
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                },
                onToggleAutoWaterLock = { enabled ->
                    TrackingService.currentInstance?.setAutoWaterLock(enabled)
                },
                onStartCompass = {
                    TrackingService.currentInstance?.startCompassListening()
                },
                onStopCompass = {
                    TrackingService.currentInstance?.stopCompassListening()
                },
                onStartCompassMagCal = {
                    TrackingService.currentInstance?.startCompassCalibration()
                },
                onStopCompassMagCal = {
                    TrackingService.currentInstance?.stopCompassCalibration()
                },
                onResetCompassCal = {
                    TrackingService.currentInstance?.resetCompassCalibration()
                }
            )
        }
    }

    fun startTracking() {
        val intent = Intent(this, TrackingService::class.java)
        // The START action makes the service start as a foreground service; startForegroundService
        // is required for that on Android 8+.
        intent.action = "com.prirorel.watch.action.START"
        ContextCompat.startForegroundService(this, intent)
        // Aufnahme starten, falls der Service bereits läuft
        TrackingService.currentInstance?.startSession()
    }

    fun stopTracking() {
        // stopSession returns the saved session, or null, which also covers the case where no
        // service instance exists.
        val savedSession = TrackingService.currentInstance?.stopSession()
        if (savedSession != null) {
            Toast.makeText(this, "Session gespeichert: ${savedSession.totalJumps} Sprünge!", Toast.LENGTH_SHORT).show()
            // Runs in lifecycleScope, so the upload is cancelled if the activity is destroyed
            // first; the session is still saved locally either way.
            lifecycleScope.launch {
                val result = syncManager.uploadSession(savedSession)
                if (result.isSuccess) {
                    Toast.makeText(this@MainActivity, "Live ins Wind-Dashboard synchronisiert! 🚀", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MainActivity, "Offline gespeichert. Sync später möglich.", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // With no session returned, the STOP intent is sent so the service can shut itself
            // down.
            val intent = Intent(this, TrackingService::class.java)
            intent.action = "com.prirorel.watch.action.STOP"
            startService(intent)
        }
    }

    private fun checkAndRequestPermissions() {
        // Only permissions not yet granted are collected. If all are granted, no dialog is shown
        // and the launcher callback never runs.
        val permissionsToRequest = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.BODY_SENSORS)
        }

        // Runtime-Anfrage für Notifications auf Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            // The launcher was registered in a property initializer, which satisfies the rule that
            // registration happens before the activity is started.
            requestPermissionsLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }

    fun performSync() {
        // The file list is taken once, on the main thread, before the coroutine starts; sessions
        // saved during the sync are not included.
        val sessions = repository.listSessions()
        
        lifecycleScope.launch {
            Toast.makeText(this@MainActivity, "Sync mit Dashboard...", Toast.LENGTH_SHORT).show()
            
            // 1. Einstellungen abrufen
            val settingsResult = syncManager.fetchSettings()
            
            // 2. Sessions hochladen
            var count = 0
            // Uploads run one after another. A file that loads as null is skipped and not counted.
            // For example, with 3 files where one fails to load and one upload fails, the toast
            // reads "1 Sessions synchronisiert!".
            sessions.forEach { file ->
                val session = repository.loadSession(file)
                if (session != null) {
                    val uploadResult = syncManager.uploadSession(session)
                    if (uploadResult.isSuccess) {
                        count++
                    }
                }
            }

            // With no stored sessions, the toast reports only the settings outcome.
            if (sessions.isEmpty()) {
                if (settingsResult.isSuccess) {
                    Toast.makeText(this@MainActivity, "Einstellungen synchronisiert!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MainActivity, "Keine Sessions vorhanden.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this@MainActivity, "$count Sessions synchronisiert!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fängt physische Hardware-Drucktasten-Interaktionen ab, um den 2-Sekunden-Entsperrhalt zu initiieren!
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Tracking the down event is what allows the framework to call onKeyLongPress for these
        // keys and to mark the matching up event as tracking.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_STEM_PRIMARY,
            KeyEvent.KEYCODE_STEM_1,
            KeyEvent.KEYCODE_STEM_2 -> {
                // Markiere Event als Tracking-Initiiert (Voraussetzung für onKeyLongPress)
                event?.startTracking()
                return true // Blockiere Standard-Back-Navigation
            }
        }
        // All other keys keep their default handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Reagiert auf langes Halten der Wear Hardware-Tasten
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        // Every long press of these keys toggles the lock, whether it is on or off; with no
        // service instance, nothing is toggled.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_STEM_PRIMARY,
            KeyEvent.KEYCODE_STEM_1,
            KeyEvent.KEYCODE_STEM_2 -> {
                // Toggle Modus direkt (Entsperren oder Sperren)
                TrackingService.currentInstance?.toggleWaterLock()
                // The toast text depends on the state flow value read right after the toggle call.
                val isLocked = TrackingService.liveStateFlow.value.isWaterLocked
                Toast.makeText(this, if (isLocked) "💧 Wasser-Sperre AKTIV" else "🔓 Wasser-Sperre ENTSPERRT", Toast.LENGTH_SHORT).show()
                return true
            }
        }
        return super.onKeyLongPress(keyCode, event)
    }

    /**
     * Reagiert auf kurzes Loslassen der Wear Hardware-Tasten
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Only an up event that was tracked in onKeyDown and not cancelled is checked here. While
        // unlocked, it goes to super, so a short Back press keeps its default behaviour.
        if (event != null && event.isTracking && !event.isCanceled) {
            // Wenn die Sperre aktiv ist, blockiere die normale Tastenbehandlung
            if (TrackingService.liveStateFlow.value.isWaterLocked) {
                Toast.makeText(this, "Taste 2 Sek. gedrückt halten zum Entsperren!", Toast.LENGTH_SHORT).show()
                // Consuming the event stops the default action, such as leaving the activity via
                // Back, while the lock is on.
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        // Every return to the foreground turns keep-screen-on back on when the AOD setting is on;
        // the AOD effect does not run again unless that value changes.
        super.onResume()
        // Bildschirm angeschaltet lassen
        if (TrackingService.liveStateFlow.value.alwaysOnDisplay) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding only removes this activity's binding; a service that was started with the
        // START intent keeps running.
        if (isBound) {
            unbindService(connection)
            isBound = false
        }
    }
}
