/*
 * Records one detected jump: its height, airtime, takeoff speed, distance, g-forces, time and a
 * sampled height curve.
 */
package com.prirorel.watch.sensor

data class JumpEvent(
    val id: Int,
    val heightM: Double,
    val airtimeS: Double,
    val takeoffSpeedKts: Double,
    val distanceM: Double = 0.0,
    val takeoffG: Double = 2.4,
    val landingG: Double = 4.8,
    val timestamp: Long,
    val sessionTime: String = "",
    val curve: List<HeightPoint>,
)
