/*
 * One timed sample of raw three-axis readings plus a quaternion.
 */
package com.prirorel.watch.sensor

class SurfrTrackPoint(
    val timeNs: Long,
    val timeMs: Long,
    val axRaw: Float,
    val ayRaw: Float,
    val azRaw: Float,
    var aVertWorld: Float = 0f, // 世界坐标系垂直加速度
    var lplinez: Double = 0.0,
    var velo: Double = 0.0,
    var posZ: Double = 0.0,
    val quaternion: FloatArray = FloatArray(4),
)
