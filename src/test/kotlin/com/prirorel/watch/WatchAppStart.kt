/*
 * Starts the app in its host here, Robolectric, on a round watch: the watch's sensors, the real
 * TrackingService bound to the real MainActivity, the intents the activity sends delivered. It
 * prints the live state and writes a PNG of the screen. Not a test (surefire leaves it out); run:
 *   mvn -B -q test -Dtest=WatchAppStart [-Ddashboard_url=http://localhost:8787] [-Dshot=file.png]
 */
package com.prirorel.watch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class WatchAppStart {
    @Test
    fun start() {
        val prefs = WatchHost.app.getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
        System.getProperty("dashboard_url")?.let { prefs.edit().putString("dashboard_url", it).commit() }
        println("priroRel dashboard_url: ${prefs.getString("dashboard_url", "(default)")}")
        val host = WatchHost.launch()
        host.deliverIntents()
        println("priroRel live state: ${WatchHost.state}")
        val view = host.activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val shot = File(System.getProperty("shot", "target/watch-screen.png")).absoluteFile
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("priroRel screen: $shot")
        host.close()
    }
}
