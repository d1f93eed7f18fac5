/*
 * Persists finished sessions as pretty-printed JSON files in a sessions directory and keeps a
 * crash-recovery log beside them. While a session runs, initLiveRecovery writes a compact meta
 * record, and appendUnsavedJump and appendUnsavedGps add one JSON object per line to append-only
 * files. On the next start, recoverCrashedSessionIfAny rebuilds a SessionRecord from those files,
 * stores it through saveSession and deletes the logs. Because initLiveRecovery first wipes any
 * leftover logs, recovery has to run before a new live session starts, or the crashed data is
 * lost.
 */
package com.prirorel.watch.storage

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.prirorel.watch.sensor.GpsPoint
import com.prirorel.watch.sensor.JumpEvent
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SessionRepository(private val context: Context) {

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private val compactGson: Gson = Gson()

    /**
     * Both directories are created when the repository is built, so later writes never check for
     * them.
     */
    private val sessionsDir = File(context.filesDir, "sessions").apply { mkdirs() }
    private val recoveryDir = File(context.filesDir, "recovery").apply { mkdirs() }

    private val unsavedMetaFile = File(recoveryDir, "unsaved_meta.json")
    private val unsavedJumpsFile = File(recoveryDir, "unsaved_jumps.jsonl")
    private val unsavedGpsFile = File(recoveryDir, "unsaved_gps.jsonl")

    fun saveSession(session: SessionRecord): File {
        // The session id is the file name, so saving a record with an existing id overwrites that
        // file.
        val file = File(sessionsDir, "${session.id}.json")
        file.writeText(gson.toJson(session))
        return file
    }

    /**
     * Newest-modified files come first; if the directory cannot be listed, listFiles yields null
     * and an empty list is returned.
     */
    fun listSessions(): List<File> =
        sessionsDir.listFiles { _, name -> name.endsWith(".json") }
            ?.sortedByDescending { it.lastModified() }
            ?.toList()
            ?: emptyList()

    fun loadSession(file: File): SessionRecord? =
        try {
            // Unreadable or malformed files yield null instead of throwing, so callers can skip
            // them.
            gson.fromJson(file.readText(), SessionRecord::class.java)
        } catch (e: Exception) {
            null
        }

    // --- Crash Recovery Incremental Logs ---

    /**
     * Initializes live crash recovery file by clearing older files and creating the session's meta.
     */
    fun initLiveRecovery(sessionId: String, startTimestamp: Long, spot: String = "Kitespot") {
        try {
            // Any logs still on disk from an unrecovered crash are destroyed at this point.
            clearLiveRecovery() // Ensure clean slate
            val dateIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(startTimestamp))
            val meta = UnsavedSessionMeta(sessionId, startTimestamp, spot, dateIso)
            unsavedMetaFile.writeText(compactGson.toJson(meta))
        } catch (e: Exception) {
            Log.e("priroRel:Recovery", "Failed to init live recovery: ${e.message}")
        }
    }

    /**
     * Appends a single jump event safely as a JSONL line.
     */
    fun appendUnsavedJump(jump: JumpEvent) {
        try {
            // Opening in append mode and closing the writer on every call writes each event out as
            // its own complete line before returning.
            FileWriter(unsavedJumpsFile, true).use { writer ->
                writer.write(compactGson.toJson(jump) + "\n")
            }
        } catch (e: Exception) {
            Log.e("priroRel:Recovery", "Failed to write unsaved_jump: ${e.message}")
        }
    }

    /**
     * Appends a single GPS point safely as a JSONL line.
     */
    fun appendUnsavedGps(gps: GpsPoint) {
        try {
            FileWriter(unsavedGpsFile, true).use { writer ->
                writer.write(compactGson.toJson(gps) + "\n")
            }
        } catch (e: Exception) {
            Log.e("priroRel:Recovery", "Failed to write unsaved_gps: ${e.message}")
        }
    }

    /**
     * Deletes all current incremental live-recovery logs.
     */
    fun clearLiveRecovery() {
        try {
            if (unsavedMetaFile.exists()) unsavedMetaFile.delete()
            if (unsavedJumpsFile.exists()) unsavedJumpsFile.delete()
            if (unsavedGpsFile.exists()) unsavedGpsFile.delete()
        } catch (_: Exception) {}
    }

    /**
     * Checks for leftover live-recovery files.
     * If they hold jumps or enough GPS points, assembles a session record and saves it.
     */
    fun recoverCrashedSessionIfAny(): SessionRecord? {
        // Recovery is keyed on the meta file alone; jump or GPS logs without it are left untouched
        // and null is returned.
        if (!unsavedMetaFile.exists()) return null

        try {
            val meta = compactGson.fromJson(unsavedMetaFile.readText(), UnsavedSessionMeta::class.java)
            
            val jumps = mutableListOf<JumpEvent>()
            if (unsavedJumpsFile.exists()) {
                // Lines are parsed one at a time, so a line cut short by the crash drops only that
                // entry, not the whole log.
                unsavedJumpsFile.forEachLine { line ->
                    if (line.isNotBlank()) {
                        try {
                            jumps.add(compactGson.fromJson(line, JumpEvent::class.java))
                        } catch (_: Exception) {
                            // Ignore partially cut or corrupted lines
                        }
                    }
                }
            }

            val gps = mutableListOf<GpsPoint>()
            if (unsavedGpsFile.exists()) {
                unsavedGpsFile.forEachLine { line ->
                    if (line.isNotBlank()) {
                        try {
                            gps.add(compactGson.fromJson(line, GpsPoint::class.java))
                        } catch (_: Exception) {
                            // Ignore partially cut or corrupted lines
                        }
                    }
                }
            }

            // If there's no meaningful jump events or substantial movement data, skip saving a phantom session
            if (jumps.isEmpty() && gps.size < 5) {
                // Deleting the logs here keeps the same near-empty data from being examined again
                // on every start.
                clearLiveRecovery()
                return null
            }

            // Calculate session stats
            val lastJumpTs = if (jumps.isNotEmpty()) jumps.maxOf { it.timestamp } else 0L
            val lastGpsTs = if (gps.isNotEmpty()) gps.maxOf { it.timestamp } else 0L
            // End timestamp is the latest of: last jump, last GPS point, or start + 60s
            val endTimestamp = maxOf(lastJumpTs, lastGpsTs, meta.startTimestamp + 60_000L)
            // Example: with start 1,000,000 ms, last jump 1,030,000 and last GPS point 1,045,000,
            // the 60 s floor gives an end of 1,060,000 and a duration of 60 s, so a recovered
            // session always lasts at least a minute.
            val durationS = ((endTimestamp - meta.startTimestamp) / 1000L).coerceAtLeast(1L)

            val maxHeight = jumps.maxOfOrNull { it.heightM } ?: 0.0
            // The mean is truncated, not rounded, to two decimals: heights 1.234 and 2.0 give
            // 1.617, times 100 is 161.7, toInt gives 161, so the result is 1.61.
            val avgHeight = if (jumps.isNotEmpty()) (jumps.sumOf { it.heightM } / jumps.size * 100).toInt() / 100.0 else 0.0
            val maxAirtime = jumps.maxOfOrNull { it.airtimeS } ?: 0.0
            // Takes the higher of the fastest GPS point and the fastest jump takeoff, or 0.0 when
            // both lists are empty.
            val maxSpeed = maxOf(gps.maxOfOrNull { it.speedKts } ?: 0.0, jumps.maxOfOrNull { it.takeoffSpeedKts } ?: 0.0)

            // The recovered record keeps the meta id, so it is stored under that id's file name in
            // the sessions directory.
            val recovered = SessionRecord(
                id = meta.id,
                title = "${meta.spot} Session (Recovered)",
                spot = meta.spot,
                date = meta.dateIso,
                durationS = durationS,
                totalJumps = jumps.size,
                maxHeightM = maxHeight,
                avgHeightM = avgHeight,
                maxAirtimeS = maxAirtime,
                maxSpeedKts = maxSpeed,
                jumps = jumps,
                gps = gps
            )

            // Save to the main sessions store
            saveSession(recovered)
            
            // Cleanup recovery state files
            clearLiveRecovery()

            Log.i("priroRel:Recovery", "Successfully recovered crashed session ${recovered.id} (${jumps.size} jumps)")
            return recovered

        } catch (e: Exception) {
            Log.e("priroRel:Recovery", "Error recovering session: ${e.message}")
            // Clearing on any failure, such as an unparsable meta file, stops the same broken logs
            // from failing again on each launch.
            clearLiveRecovery()
            return null
        }
    }
}
