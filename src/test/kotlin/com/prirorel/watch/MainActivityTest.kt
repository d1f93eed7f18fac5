/*
 * Drives MainActivity through WatchHost: launch state, binding to TrackingService, window flags,
 * permission results, water-lock keys, settings persistence and crash recovery. Each test starts
 * from WatchHost.resetApp, and some create and destroy a bare service to load state back from
 * storage. Assertions read the shared state, toasts, texts shown on screen, preferences and files
 * under filesDir.
 */
package com.prirorel.watch

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.WindowManager
import com.prirorel.watch.WatchHost.click
import com.prirorel.watch.WatchHost.launch
import com.prirorel.watch.WatchHost.state
import com.prirorel.watch.WatchHost.texts
import com.prirorel.watch.sensor.GpsPoint
import com.prirorel.watch.service.TrackingService
import com.prirorel.watch.storage.SessionRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = WatchHost.resetApp()

    @Test
    fun launchShowsStateAndScreenReachesService() {
        val host = launch()
        val activity = host.activity.get()
        assertTrue(texts(activity).toString(), "priroRel BEREIT" in texts(activity))
        // The activity binds exactly one connection to the service at launch.
        assertEquals(1, shadowOf(WatchHost.app).boundServiceConnections.size)
        val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // The keep-screen-on flag is set at launch; toggling Always-On-Display clears it.
        assertTrue(activity.window.attributes.flags and keepOn != 0)
        click(activity, "Always-On-Display")
        assertEquals(0, activity.window.attributes.flags and keepOn)

        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is answered as denied, which must produce the warning toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(ShadowToast.showedToast("GPS & Sensoren werden für priroRel benötigt!"))

        click(activity, "START")
        assertTrue(state.isRecording)
        assertTrue(texts(activity).toString(), "STOP" in texts(activity))
        click(activity, "STOP")
        assertFalse(state.isRecording)
        assertTrue(ShadowToast.showedToast("Session gespeichert: 0 Sprünge!"))
        host.close()
    }

    /**
     * Sends down, optionally a repeat with FLAG_LONG_PRESS and repeatCount 1, then up, and idles
     * so the state settles.
     */
    private fun key(activity: MainActivity, keyCode: Int, longPress: Boolean = false) {
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0))
        if (longPress) activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0))
        WatchHost.idle()
    }

    @Test
    fun waterLockByKeysScreenAndIntent() {
        val host = launch()
        val activity = host.activity.get()
        val notTouchable = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        // A long press on BACK locks the screen and makes the window untouchable.
        key(activity, KeyEvent.KEYCODE_BACK, longPress = true)
        assertTrue(state.isWaterLocked)
        assertTrue(ShadowToast.showedToast("💧 Wasser-Sperre AKTIV"))
        assertTrue(activity.window.attributes.flags and notTouchable != 0)

        // A short BACK while locked only shows a hint; the activity must not finish.
        key(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(ShadowToast.showedToast("Taste 2 Sek. gedrückt halten zum Entsperren!"))
        assertFalse(activity.isFinishing)
        assertTrue(state.isWaterLocked)

        // A long press on the primary stem key unlocks.
        key(activity, KeyEvent.KEYCODE_STEM_PRIMARY, longPress = true)
        assertFalse(state.isWaterLocked)
        assertTrue(ShadowToast.showedToast("🔓 Wasser-Sperre ENTSPERRT"))
        assertEquals(0, activity.window.attributes.flags and notTouchable)

        click(activity, "Sperre AUS")
        assertTrue(state.isWaterLocked)
        // The lock can also be toggled by an intent to the service, delivered with deliverIntents.
        activity.startService(Intent(activity, TrackingService::class.java).setAction(TrackingService.ACTION_TOGGLE_LOCK))
        host.deliverIntents()
        assertFalse(state.isWaterLocked)
        host.close()
    }

    @Test
    fun settingsFromTheScreenAreStoredShownAndRestored() {
        val host = launch()
        val activity = host.activity.get()
        // One click each: toggles flip, BOARD is chosen, the interval rises to the restored value
        // of 2 and the threshold drops to 2.5.
        for (label in listOf("Sprachcoach", "Vibration", "Hohe Empfindlichkeit", "Auto-Wassersperre", "BOARD",
                "Vib.-Intervall +", "Vib.-Schwelle -")) click(activity, label)
        // Eleven presses end at 0.1, the lowest value the state reaches here.
        repeat(11) { click(activity, "Min. Sprunghöhe -") }
        assertEquals("BOARD", state.mountMode)
        assertEquals(0.1, state.customMinHeight, 0.0)
        assertTrue(texts(activity).toString(), "Vib.-Schwelle\n2,5 m" in texts(activity))
        val prefs = activity.getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        assertEquals(2.5f, prefs.getFloat("vibrate_threshold_m", 0f), 0f)
        assertEquals("BOARD", prefs.getString("mount_mode", null))

        host.close()
        WatchHost.resetApp()
        // Creating and destroying a service after the reset reloads the settings from preferences
        // into state.
        WatchHost.createService().destroy()
        val restored = state
        assertTrue(restored.voiceCoachEnabled && !restored.vibrationEnabled && restored.highSensitivity && !restored.autoWaterLock)
        assertEquals(2, restored.vibrateIntervalM)
        assertEquals(2.5, restored.vibrateThresholdM, 0.0)
        assertEquals(0.1, restored.customMinHeight, 1e-6)
        assertEquals("BOARD", restored.mountMode)
    }

    @Test
    fun crashedSessionIsRecoveredAtStartAndNearEmptyLogsAreDropped() {
        // a session that records one jump and five fixes, then its process dies
        val crashed = WatchHost.createService()
        crashed.get().simulateJumpEvent(2.0, 1.0)
        crashed.destroy()
        val repository = SessionRepository(WatchHost.app)
        // Five GPS fixes are appended to the crashed session's recovery log.
        repeat(5) { repository.appendUnsavedGps(GpsPoint(it + 1, 54.0, 10.0, 12.0, 1000L * it, 0f)) }
        // A truncated jump line is appended to the log; the recovered session still counts only
        // one jump.
        File(WatchHost.app.filesDir, "recovery/unsaved_jumps.jsonl").appendText("{\"id\":2,\"heightM\":")
        WatchHost.resetApp()

        val host = launch()
        assertTrue(ShadowToast.showedToast("Session wiederhergestellt (1 Sprünge)!"))
        val saved = repository.listSessions().map { repository.loadSession(it)!! }.single()
        assertEquals(1, saved.totalJumps)
        assertEquals(5, saved.gps.size)
        assertEquals(2.0, saved.maxHeightM, 0.0)
        // The date is the ISO instant of the id's epoch milliseconds, cut to whole seconds.
        assertEquals(Instant.ofEpochSecond(saved.id.removePrefix("sess_").toLong() / 1000).toString(), saved.date)
        // Recovery leaves the recovery directory empty.
        assertTrue(File(WatchHost.app.filesDir, "recovery").list()!!.isEmpty())
        host.close()

        // A second log with only four fixes must be dropped at launch: still one saved session,
        // and recovery emptied again.
        repository.initLiveRecovery("sess_near_empty", 0L)
        repeat(4) { repository.appendUnsavedGps(GpsPoint(it + 1, 54.0, 10.0, 12.0, 1000L * it, 0f)) }
        WatchHost.resetApp()
        launch().close()
        assertEquals(1, repository.listSessions().size)
        assertTrue(File(WatchHost.app.filesDir, "recovery").list()!!.isEmpty())
    }
}
