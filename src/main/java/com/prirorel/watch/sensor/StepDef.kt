/*
 * Describes one guided step: its index, its texts and an orientation check on the latest x, y, z.
 */
package com.prirorel.watch.sensor

data class StepDef(
    val stepIndex: Int,
    val title: String,
    val prompt: String,
    val guidance: String,
    val checkOrientation: (ax: Float, ay: Float, az: Float) -> Boolean,
)
