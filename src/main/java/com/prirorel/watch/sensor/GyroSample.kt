/*
 * Holds one gyroscope reading on three axes with a nanosecond timestamp.
 */
package com.prirorel.watch.sensor

data class GyroSample(val wx: Float, val wy: Float, val wz: Float, val timestampNs: Long)
