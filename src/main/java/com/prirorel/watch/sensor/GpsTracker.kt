/*
 * Wraps the fused location provider. start asks for high-accuracy fixes delivered on the main
 * looper. Each fix becomes a numbered GpsPoint with its speed in knots, which is passed to
 * onLocationUpdate. stop removes the same callback object, so start and stop must be called on the
 * same instance.
 */
package com.prirorel.watch.sensor

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class GpsTracker(context: Context, private val onLocationUpdate: (GpsPoint) -> Unit) {

    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private var pointCounter = 0

    /**
     * Asks for a fix about every 1000 ms, never more often than every 500 ms, and only after the
     * device has moved at least 1 metre.
     */
    private val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).apply {
        setMinUpdateIntervalMillis(500L)
        setMinUpdateDistanceMeters(1.0f)
    }.build()

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest location in a delivered batch is used.
            val location = result.lastLocation ?: return
            // Incremented before use, so the first point gets idx 1; the count carries on across
            // stop and start.
            pointCounter++

            // m/s to knots (1 m/s = 1.94384 kts)
            val speedKts = (location.speed * 1.94384 * 10).toInt() / 10.0 // truncate to 1 decimal place

            // Speed was truncated toward zero, not rounded, to one decimal: 5.0 m/s gives 97.192,
            // then 97, then 9.7 kts.
            val pt = GpsPoint(
                idx = pointCounter,
                lat = location.latitude,
                lng = location.longitude,
                speedKts = speedKts,
                timestamp = location.time,
                heading = location.bearing
            )
            onLocationUpdate(pt)
        }
    }


    fun start() {
        try {
            // Any exception, for example a SecurityException when location permission is missing,
            // is printed and swallowed, so start then simply produces no updates.
            fusedClient.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stop() {
        try {
            fusedClient.removeLocationUpdates(callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
