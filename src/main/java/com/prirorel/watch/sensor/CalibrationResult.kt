/*
 * Immutable outcome of a sensor calibration: success flag, per-axis offsets and gains defaulting
 * to identity, gravity norm, and an optional error text.
 */
package com.prirorel.watch.sensor

import android.hardware.SensorManager

data class CalibrationResult(
    val success: Boolean,
    val frequencyHz: Int = 0,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val offsetZ: Float = 0f,
    val gainX: Float = 1f,
    val gainY: Float = 1f,
    val gainZ: Float = 1f,
    val meanG: Float = SensorManager.GRAVITY_EARTH,
    val isExtensive: Boolean = false,
    val errorMessage: String? = null
)
