/*
 * Immutable summary of one recorded session, pairing aggregate statistics with its jump and GPS
 * point lists.
 */
package com.prirorel.watch.storage

import com.prirorel.watch.sensor.GpsPoint
import com.prirorel.watch.sensor.JumpEvent

/**
 * Generated equality compares every field, including both lists element by element.
 */
data class SessionRecord(
    val id:          String,
    val title:       String,
    val spot:        String,
    val date:        String,
    val durationS:   Long,
    val totalJumps:  Int,
    val maxHeightM:  Double,
    val avgHeightM:  Double,
    val maxAirtimeS: Double,
    val maxSpeedKts: Double,
    val jumps:       List<JumpEvent>,
    val gps:         List<GpsPoint>
)
