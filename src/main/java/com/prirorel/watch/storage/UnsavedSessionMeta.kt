/*
 * Holds the start details of a live session for crash recovery.
 */
package com.prirorel.watch.storage

data class UnsavedSessionMeta(
    val id: String,
    val startTimestamp: Long,
    val spot: String,
    val dateIso: String,
)
