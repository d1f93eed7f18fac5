/*
 * Keeps an orientation as a unit quaternion, with q1 as the scalar part, and moves it forward one
 * sample at a time using gyroscope rates and the accelerometer's direction. update() turns the
 * rates into a quaternion rate and subtracts a normalised gradient step that pulls toward the
 * measured gravity direction. It then integrates and renormalises. Every square root goes through
 * the approximate invSqrt in the companion. The four fields are mutable public state, and copy()
 * gives a snapshot that later updates do not change.
 */
package com.prirorel.watch.sensor

/**
 * Madgwick orientation quaternion filter.
 *
 * Fuses gyroscope + accelerometer samples into a quaternion.
 */
class MadgwickQuaternion(
    var q1: Float = 1f,
    var q2: Float = 0f,
    var q3: Float = 0f,
    var q4: Float = 0f,
) {
    /**
     * Builds a new instance from the current components, so updating one instance leaves the other
     * unchanged.
     */
    fun copy(): MadgwickQuaternion =
        MadgwickQuaternion(q1, q2, q3, q4)

    /**
     * Update quaternion with gyro (rad/s), accel samples.
     * beta scales the gradient step; the rate of change is integrated over dtSec.
     */
    fun update(
        gx: Float,
        gy: Float,
        gz: Float,
        ax: Float,
        ay: Float,
        az: Float,
        beta: Float,
        dtSec: Double,
    ) {
        // Each rate is half the quaternion product q ⊗ (0, gx, gy, gz); at the identity with gx =
        // 2 rad/s, q2DotDt is 1 and the other three are 0.
        var recipNorm: Float
        var q1DotDt: Float
        var q2DotDt: Float
        var q3DotDt: Float
        var q4DotDt: Float

        // Rate of change of quaternion from gyroscope
        q1DotDt = (-q2 * gx - q3 * gy - q4 * gz) * 0.5f
        q2DotDt = (q1 * gx + q3 * gz - q4 * gy) * 0.5f
        q3DotDt = (q1 * gy - q2 * gz + q4 * gx) * 0.5f
        q4DotDt = (q1 * gz + q2 * gy - q3 * gx) * 0.5f

        var step1: Float
        var step2: Float
        var step3: Float
        var step4: Float

        // Skip correction when the accelerometer reads all zero
        if (!(ax == 0f && ay == 0f && az == 0f)) {
            // Normalise accelerometer measurement
            recipNorm = invSqrt(ax * ax + ay * ay + az * az)
            val axN = ax * recipNorm
            val ayN = ay * recipNorm
            val azN = az * recipNorm

            // Auxiliary variables (avoids redundant multiplication)
            val _2q1 = 2f * q1
            val _2q2 = 2f * q2
            val _2q3 = 2f * q3
            val _2q4 = 2f * q4
            val _4q1 = 4f * q1
            val _4q2 = 4f * q2
            val _4q3 = 4f * q3
            val _8q2 = 8f * q2
            val _8q3 = 8f * q3
            val q1q1 = q1 * q1
            val q2q2 = q2 * q2
            val q3q3 = q3 * q3
            val q4q4 = q4 * q4

            // Gradient decent algorithm corrective step
            step1 = _4q1 * q3q3 + _2q3 * axN + _4q1 * q2q2 - _2q2 * ayN
            // The terms are the gradient of the gap between the gravity direction that q predicts
            // and the normalised accelerometer vector; at the identity with an accelerometer
            // reading of (0, 0, 1), all four are zero.
            step2 = _4q2 * q4q4 - _2q4 * axN + 4f * q1q1 * q2 - _2q1 * ayN - _4q2 + _8q2 * q2q2 + _8q2 * q3q3 + _4q2 * azN
            step3 = 4f * q1q1 * q3 + _2q1 * axN + _4q3 * q4q4 - _2q4 * ayN - _4q3 + _8q3 * q2q2 + _8q3 * q3q3 + _4q3 * azN
            step4 = 4f * q2q2 * q4 - _2q2 * axN + 4f * q3q3 * q4 - _2q3 * ayN

            // Normalise step magnitude
            recipNorm = invSqrt(step1 * step1 + step2 * step2 + step3 * step3 + step4 * step4)
            step1 *= recipNorm
            step2 *= recipNorm
            step3 *= recipNorm
            step4 *= recipNorm

            // Compute rate of change of quaternion
            q1DotDt -= beta * step1
            q2DotDt -= beta * step2
            q3DotDt -= beta * step3
            q4DotDt -= beta * step4
        }

        // Integrate to yield quaternion
        q1 += (q1DotDt * dtSec).toFloat()
        q2 += (q2DotDt * dtSec).toFloat()
        q3 += (q3DotDt * dtSec).toFloat()
        q4 += (q4DotDt * dtSec).toFloat()

        // Normalise quaternion
        recipNorm = invSqrt(q1 * q1 + q2 * q2 + q3 * q3 + q4 * q4)
        q1 *= recipNorm
        q2 *= recipNorm
        q3 *= recipNorm
        q4 *= recipNorm
    }

    companion object {
        /**
         * Fast inverse square root approximation.
         */
        fun invSqrt(x: Float): Float {
            var y: Float
            var i = java.lang.Float.floatToIntBits(x)
            // Shifting the raw float bits right and subtracting the result from a constant gives a
            // first estimate, which the next line corrects once, so the result is only
            // approximate.
            i = 0x5F1F1412 - (i shr 1)
            y = java.lang.Float.intBitsToFloat(i)
            y = y * (1.6900023f - 0.7141582f * x * y * y)
            return y
        }
    }
}
