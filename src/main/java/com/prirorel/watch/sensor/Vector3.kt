/*
 * A mutable three-axis vector; SurfrRotator builds it in g and converts it to m/s² in place.
 */
package com.prirorel.watch.sensor

class Vector3(var x: Float, var y: Float, var z: Float) {
    fun toMps2() {
        x *= 9.80665f
        y *= 9.80665f
        z *= 9.80665f
    }
}
