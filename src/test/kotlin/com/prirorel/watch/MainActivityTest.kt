package com.prirorel.watch

import android.content.pm.PackageManager
import android.view.WindowManager
import com.prirorel.watch.WatchHost.click
import com.prirorel.watch.WatchHost.launch
import com.prirorel.watch.WatchHost.state
import com.prirorel.watch.WatchHost.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = WatchHost.resetApp()

    @Test
    fun launchShowsStateAndScreenReachesService() {
        val host = launch()
        val activity = host.activity.get()
        assertTrue(texts(activity).toString(), "priroRel BEREIT" in texts(activity))
        val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        assertTrue(activity.window.attributes.flags and keepOn != 0)
        click(activity, "Always-On-Display")
        assertEquals(0, activity.window.attributes.flags and keepOn)

        val request = shadowOf(activity).lastRequestedPermission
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
}
