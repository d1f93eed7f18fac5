/*
 * Pairs a timestamp with a height; JumpEvent keeps a list of these as its curve.
 */
package com.prirorel.watch.sensor

data class HeightPoint(
    val timestamp: Double,
    val height: Double,
)
