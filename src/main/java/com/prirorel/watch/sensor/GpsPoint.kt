/*
 * One location fix: sequence number, coordinates, speed in knots, fix time and bearing.
 */
package com.prirorel.watch.sensor

data class GpsPoint(
    val idx: Int,
    val lat: Double,
    val lng: Double,
    val speedKts: Double,
    val timestamp: Long,
    val heading: Float
)
