/*
 * Converts a device-frame accelerometer reading in g into world-frame linear acceleration using
 * the Madgwick quaternion, and separately gives the world vertical axis as a gravity direction.
 * SurfrEngine reads only the z component of rotateVector's result.
 */
package com.prirorel.watch.sensor

/**
 * Utilities in Surfr logic to rotate local accelerometer vectors to a world coordinate system
 * using the integrated Madgwick quaternion.
 */
class SurfrRotator {
    companion object {
        /**
         * Rotates the accelerometer vector (ax, ay, az, in g) from device frame into the world frame,
         * removes 1 g of gravity from the vertical axis and converts to m/s².
         */
        fun rotateVector(q: MadgwickQuaternion, ax: Float, ay: Float, az: Float): Vector3 {
            val q1 = q.q1
            val q2 = q.q2
            val q3 = q.q3
            val q4 = q.q4

            // Rows of standard quaternion-to-rotation matrix (transposed to rotate from device frame to world frame)
            val rowX = q2 * q2 + (q1 * q1 - 0.5f)
            val rowY = q2 * q3 - q1 * q4
            val rowZ = q2 * q4 + q1 * q3

            val rowXVert = q2 * q3 + q1 * q4
            val rowYVert = q3 * q3 + (q1 * q1 - 0.5f)
            val rowZVert = q3 * q4 - q1 * q2

            val rowXOut = q2 * q4 - q1 * q3
            val rowYOut = q3 * q4 + q1 * q2
            val rowZOut = q4 * q4 + (q1 * q1 - 0.5f)

            // Compute world spatial axes; subtract 1 g of gravity from the vertical axis
            val worldX = (rowZ * az + (rowY * ay + rowX * ax)) * 2.0f
            val worldY = (rowZVert * az + rowYVert * ay + rowXVert * ax) * 2.0f
            // With the identity quaternion and a flat device reading az = 1 g, this gives 2 × 0.5
            // × 1 − 1 = 0, so gravity cancels.
            val worldZVert = (rowZOut * az + (rowYOut * ay + rowXOut * ax)) * 2.0f - 1.0f

            val vOut = Vector3(worldX, worldY, worldZVert)
            vOut.toMps2()
            return vOut
        }

        /**
         * Extracts the instantaneous gravity vector direction components in world coordinates.
         */
        fun extractGravity(q: MadgwickQuaternion): Vector3 {
            val q1 = q.q1
            val q2 = q.q2
            val q3 = q.q3
            val q4 = q.q4

            // Same terms as rotateVector's third row; the identity quaternion gives (0, 0, 1)
            // before toMps2.
            val gx = 2.0f * (q2 * q4 - q1 * q3)
            val gy = 2.0f * (q2 * q1 + q3 * q4)
            val gz = 2.0f * (q4 * q4 + (q1 * q1 - 0.5f))

            val gOut = Vector3(gx, gy, gz)
            gOut.toMps2()
            return gOut
        }
    }
}
