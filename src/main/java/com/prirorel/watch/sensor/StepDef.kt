/*
 * Describes one guided step: its index, its texts and an orientation check on averaged axes.
 */
package com.prirorel.watch.sensor

data class StepDef(
    val stepIndex: Int,
    val title: String,
    val prompt: String,
    val guidance: String,
    val checkOrientation: (avgAz: Float, avgAy: Float, avgAx: Float) -> Boolean,
)
