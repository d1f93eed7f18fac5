/*
 * Test host: plays the watch's part around the real app under Robolectric. It gives the device
 * its sensors, creates the real TrackingService and hands its LocalBinder to the activity's
 * bindService, delivers the intents that the activity sends, and reads and clicks the screen.
 */
package com.prirorel.watch

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.prirorel.watch.service.LiveSessionState
import com.prirorel.watch.service.TrackingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.util.TimeZone

object WatchHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val state: LiveSessionState get() = TrackingService.liveStateFlow.value
    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for at most [seconds] of real time. */
    fun waitFor(seconds: Double = 10.0, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * The shared state lives in the service's companion and outlives one test: start afresh. The
     * watch keeps its owner's time zone, which is not UTC.
     */
    fun resetApp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        TrackingService.currentInstance = null
        TrackingService.liveStateFlow.value = LiveSessionState()
    }

    /** The sensors a watch has: accelerometer, gyroscope, magnetometer and rotation vector. */
    fun addWatchSensors() {
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR)) {
            if (sensorManager.getDefaultSensor(type) == null) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type))
        }
    }

    /** One sensor event to the listeners registered on that sensor. */
    fun sendSensor(type: Int, x: Float, y: Float, z: Float, timestampNs: Long = System.nanoTime(), accuracy: Int = 3) {
        val sensor = sensorManager.getDefaultSensor(type)!!
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, z))
            .setTimestamp(timestampNs).setAccuracy(accuracy).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event, sensor)
    }

    fun createService(): ServiceController<TrackingService> {
        addWatchSensors()
        return Robolectric.buildService(TrackingService::class.java).create()
    }

    class Launched(val activity: ActivityController<MainActivity>, val service: ServiceController<TrackingService>) {
        private var startId = 1
        /** Hands the intents that the activity sent with startService to the service, in order. */
        fun deliverIntents() {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                if (intent.action != null) service.withIntent(intent).startCommand(0, startId++)
            }
            idle()
        }

        fun close() {
            activity.pause().stop().destroy()
            service.destroy()
        }
    }

    /** Launches MainActivity as Android does: its onCreate first, then the bound service's. */
    fun launch(): Launched {
        addWatchSensors()
        val service = Robolectric.buildService(TrackingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), service.get().onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).create()
        service.create()
        activity.start().postCreate(null).resume().visible()
        idle()
        return Launched(activity, service)
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(activity: MainActivity): List<SemanticsNode> {
        idle()
        return composeRoot(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun labels(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text on the screen. */
    fun texts(activity: MainActivity): List<String> = nodes(activity).flatMap { labels(it) }

    /** Clicks the control that shows [label] as its text or content description. */
    fun click(activity: MainActivity, label: String) {
        val node = nodes(activity).firstOrNull { SemanticsActions.OnClick in it.config && label in labels(it) }
            ?: error("no control '$label' in ${texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
