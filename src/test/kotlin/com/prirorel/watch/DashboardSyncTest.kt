/*
 * Checks dashboard upload and full sync end to end against a MockWebServer that the app reaches
 * through the "dashboard_url" preference. Each test picks a response code for every request with
 * answer, launches the app, drives it by clicks or a simulated-jump intent, and waits on toasts,
 * since the requests complete asynchronously. Request paths and bodies recorded by the server,
 * along with the cached settings in preferences, show what was sent and what was applied.
 */
package com.prirorel.watch

import android.content.Context
import android.content.Intent
import com.google.gson.JsonParser
import com.prirorel.watch.WatchHost.app
import com.prirorel.watch.WatchHost.click
import com.prirorel.watch.WatchHost.launch
import com.prirorel.watch.WatchHost.state
import com.prirorel.watch.WatchHost.waitFor
import com.prirorel.watch.service.TrackingService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Upload and full sync through MainActivity and DashboardSyncManager against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
class DashboardSyncTest {
    private val server = MockWebServer()
    /**
     * The JSON served for "/api/settings"; full sync must cache it verbatim and apply its two
     * flags.
     */
    private val settings = """{"algorithm":{"voice_coach_enabled":true,"vibration_enabled":false}}"""
    private val prefs get() = app.getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        WatchHost.resetApp()
        server.start()
        // server.url("/") ends in a slash; it is trimmed so the stored URL is the bare base.
        prefs.edit().putString("dashboard_url", server.url("/").toString().trimEnd('/')).commit()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Every request gets the same code. Only "/api/settings" receives the settings body; every
     * other path receives "{}".
     */
    private fun answer(code: Int) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(code)
                .setBody(if (request.path == "/api/settings") settings else "{}")
        }
    }

    private fun recordSession(activity: MainActivity) {
        click(activity, "START")
        Thread.sleep(2)  // sessions are named by their start millisecond
        click(activity, "STOP")
    }

    @Test
    fun sessionIsUploadedAfterStop() {
        answer(201)
        val host = launch()
        val activity = host.activity.get()
        click(activity, "START")
        activity.startService(Intent(activity, TrackingService::class.java)
            .setAction(TrackingService.ACTION_SIMULATE_JUMP).putExtra("height", "2.5"))
        // Delivers the start intent to the service before STOP is clicked, so the jump belongs to
        // the session.
        host.deliverIntents()
        click(activity, "STOP")
        assertTrue(ShadowToast.showedToast("Session gespeichert: 1 Sprünge!"))
        assertTrue(waitFor { ShadowToast.showedToast("Live ins Wind-Dashboard synchronisiert! 🚀") })
        // takeRequest returns the first request the server recorded, which here is the session
        // upload.
        val request = server.takeRequest()
        assertEquals("POST /api/tracker-sessions", "${request.method} ${request.path}")
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals(1, body["totalJumps"].asInt)
        assertEquals(2.5, body["jumps"].asJsonArray[0].asJsonObject["heightM"].asDouble, 0.0)
        host.close()
    }

    @Test
    fun fullSyncAppliesSettingsAndUploadsEveryStoredSession() {
        answer(200)
        val host = launch()
        val activity = host.activity.get()
        click(activity, "Sync")
        assertTrue(waitFor { ShadowToast.showedToast("Einstellungen synchronisiert!") })
        assertEquals(settings, prefs.getString("cached_settings_json", null))
        assertTrue(state.voiceCoachEnabled)
        assertFalse(state.vibrationEnabled)

        recordSession(activity)
        recordSession(activity)
        // Waits until both recordings have produced their toasts before the second sync starts.
        assertTrue(waitFor { ShadowToast.shownToastCount() >= 6 })
        click(activity, "Sync")
        assertTrue(waitFor { ShadowToast.showedToast("2 Sessions synchronisiert!") })
        // One path per recorded request. They are sorted because the order of concurrent requests
        // is not fixed.
        val requests = List(server.requestCount) { server.takeRequest().path!! }
        // Each Sync fetches settings once. Each stop uploads its session, and the second Sync
        // uploads both stored sessions again, giving four posts.
        assertEquals(listOf("/api/settings", "/api/settings") + List(4) { "/api/tracker-sessions" }, requests.sorted())
        host.close()
    }

    @Test
    fun errorAnswersLeaveSessionsOffline() {
        // With every request answered 500, no settings are cached and sessions stay offline.
        answer(500)
        val host = launch()
        val activity = host.activity.get()
        click(activity, "Sync")
        assertTrue(waitFor { ShadowToast.showedToast("Keine Sessions vorhanden.") })
        assertEquals(null, prefs.getString("cached_settings_json", null))
        recordSession(activity)
        assertTrue(waitFor { ShadowToast.showedToast("Offline gespeichert. Sync später möglich.") })
        host.close()
    }
}
