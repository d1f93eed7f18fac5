/*
 * A mutable three-axis vector; SurfrRotator builds it in g and converts it to m/s² in place.
 */
package com.prirorel.watch.sensor

import android.hardware.SensorManager

class Vector3(var x: Float, var y: Float, var z: Float) {
    fun toMps2() {
        x *= SensorManager.GRAVITY_EARTH
        y *= SensorManager.GRAVITY_EARTH
        z *= SensorManager.GRAVITY_EARTH
    }
}
