/*
 * Turns a stream of accelerometer and gyroscope samples into jump events. onGyroEvent buffers gyro
 * samples. Each onAccelEvent averages that buffer, applies calibration, updates the Madgwick
 * filter with a gain that shrinks over the first 600 samples, and rotates the reading to get
 * vertical acceleration. It then integrates that into velocity and height and stores the point in
 * a time-keyed history. A three-state machine watches height crossings and impacts; when a landing
 * window closes, the stored window is re-integrated with drift removal and filtered before a
 * JumpEvent reaches the callback. start and reset clear runtime state but keep calibration,
 * settings and the jump count.
 */
package com.prirorel.watch.sensor

import android.hardware.SensorManager
import android.util.Log
import java.util.TreeMap
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Detects jumps from accelerometer and gyroscope samples, using a Madgwick orientation filter
 * and integrated vertical motion.
 */
class SurfrEngine(private val onJumpDetected: (JumpEvent) -> Unit) {

    companion object {
        private const val TAG = "SurfrEngine"

        // Surfr Physics & Constants
        const val MIN_HEIGHT_M = 1.0
        /**
         * Height in metres that posZ must cross upward to begin a takeoff search; board mounting
         * uses the lower value.
         */
        const val TAKEOFF_THRESHOLD_WATCH = 0.50
        const val TAKEOFF_THRESHOLD_BOARD = 0.35
        /**
         * Per-sample multipliers that make integrated velocity and height leak toward zero; at 100
         * samples per second, 0.995 alone shrinks a value to about 61% after one second.
         */
        const val DECAY_POSZ = 0.995
        const val DECAY_VELO = 0.995
        /**
         * Madgwick gain after the startup schedule ends, and the floor that the decaying gain is
         * clamped to.
         */
        const val BETA = 0.02f
        const val MIN_AIRTIME_SEC = 0.85
        const val MIN_AIRTIME_HIGH_SENS = 0.65
        const val MIN_HEIGHT_HIGH_SENS = 0.8
        /**
         * Stored history points required before the state machine does anything.
         */
        const val MIN_HISTORY_SAMPLES = 100
        const val MIN_TAKEOFF_SAMPLES = 100
    }

    // Tuning and Calibration
    private var isCalibrated = false
    /**
     * Per-axis correction applied as (raw - offset) / gain only while isCalibrated; the defaults 0
     * and 1 leave readings unchanged.
     */
    private var calOffsetX = 0f
    private var calOffsetY = 0f
    private var calOffsetZ = 0f
    private var calGainX = 1f
    private var calGainY = 1f
    private var calGainZ = 1f

    /**
     * Only ever "WRIST" or "BOARD" after setMountMode; it selects the takeoff threshold.
     */
    private var mountMode = "WRIST"
    private var highSensitivity = false
    /**
     * Minimum rounded jump height to report, and the scale for the normal-mode airtime threshold;
     * kept between 0.1 and 50 m.
     */
    private var customMinHeightM = 1.0

    // Runtime Internal State
    private val madgwick = MadgwickQuaternion()
    /**
     * Keyed by millisecond time so subMap can cut windows. A later sample in the same millisecond
     * replaces the earlier one, and the earliest key is dropped beyond 6000 entries.
     */
    private val historyMap = TreeMap<Long, SurfrTrackPoint>()
    /**
     * Rolling window of recent gyro samples, averaged on every accelerometer sample and never
     * cleared after use, so consecutive accelerometer samples can share gyro data.
     */
    private val pendingGyro = mutableListOf<GyroSample>()

    private var state = 1 // 1: wait takeoff, 2: wait landing, 3: wait debounce
    private var takeoffTimestampMs = 0L
    private var landingTimestampMs = 0L
    private var takeoffTimestampNs = 0L

    /**
     * For the first 600 samples beta starts at 5.0 and falls by betaDecay per sample, reaching
     * about 5.0 − 600 × 0.0083 ≈ 0.02 at the end, after which BETA is used; a large beta pulls
     * orientation toward the accelerometer's gravity quickly.
     */
    private var betaCountdown = 600
    private val betaDecay = 0.008300000000745059
    private var currentBeta = 5.0

    /**
     * Samples still to collect after a landing trigger before the jump is evaluated.
     */
    private var postLandingCountdown = 0
    private var lastTrackPoint: SurfrTrackPoint? = null

    /**
     * Latest values from updateGps; the speed goes into each JumpEvent rounded to 0.1 knot.
     */
    private var currentLat = 0.0
    private var currentLng = 0.0
    private var currentSpeedKts = 0.0

    /**
     * reset does not clear this, so jump numbering continues across start and stop.
     */
    private var jumpCounter = 0
    /**
     * Reference for the elapsed-time label in each JumpEvent; set by start.
     */
    private var sessionStartTimeMs = System.currentTimeMillis()

    // Debug buffers
    private val takeoffPoints = mutableListOf<Long>()
    /**
     * Last 300 values each, appended only once the state machine runs.
     */
    private val posZHistory = mutableListOf<Double>()
    private val aVertHistory = mutableListOf<Double>()

    /**
     * A failed result clears any earlier calibration rather than keeping it.
     */
    fun setCalibration(result: CalibrationResult) {
        if (result.success) {
            calOffsetX = result.offsetX
            calOffsetY = result.offsetY
            calOffsetZ = result.offsetZ
            calGainX = result.gainX
            calGainY = result.gainY
            calGainZ = result.gainZ
            isCalibrated = true
            debugLog("Applied Calibration: Offsets=($calOffsetX, $calOffsetY, $calOffsetZ), Gains=($calGainX, $calGainY, $calGainZ)")
        } else {
            resetCalibration()
        }
    }

    fun resetCalibration() {
        calOffsetX = 0.0f
        calOffsetY = 0.0f
        calOffsetZ = 0.0f
        calGainX = 1.0f
        calGainY = 1.0f
        calGainZ = 1.0f
        isCalibrated = false
    }

    fun setMountMode(mode: String) {
        // Anything other than "board" in any letter case becomes WRIST, e.g. "Board" gives BOARD
        // and "ankle" gives WRIST.
        mountMode = mode.uppercase().let { if (it == "BOARD") "BOARD" else "WRIST" }
        debugLog("Mount mode set to $mountMode")
    }

    fun setHighSensitivity(enabled: Boolean) {
        highSensitivity = enabled
        debugLog("High sensitivity set to $enabled")
    }

    fun setCustomMinHeight(minM: Double) {
        // Out-of-range values are clamped, e.g. 0 becomes 0.1 m and 80 becomes 50 m.
        customMinHeightM = minM.coerceIn(0.1, 50.0)
        debugLog("Custom min jump height set to $customMinHeightM m")
    }

    /**
     * Always prints; any Throwable from android.util.Log, such as when it is unavailable
     * off-device, is swallowed.
     */
    private fun debugLog(msg: String) {
        println("[$TAG] $msg")
        try { Log.i(TAG, msg) } catch (e: Throwable) {}
    }

    private fun debugWarn(msg: String) {
        println("[$TAG WARN] $msg")
        try { Log.w(TAG, msg) } catch (e: Throwable) {}
    }

    /**
     * Sets the elapsed-time reference before clearing runtime state.
     */
    fun start(sessionStartMs: Long = System.currentTimeMillis()) {
        sessionStartTimeMs = sessionStartMs
        reset()
    }

    fun stop() {
        reset()
    }

    /**
     * Restores the identity quaternion and the startup beta schedule; calibration, mount mode,
     * sensitivity, minimum height, GPS values and jumpCounter are left untouched.
     */
    fun reset() {
        state = 1
        takeoffTimestampNs = 0L
        takeoffTimestampMs = 0L
        takeoffPoints.clear()
        historyMap.clear()
        pendingGyro.clear()
        posZHistory.clear()
        aVertHistory.clear()
        lastTrackPoint = null
        betaCountdown = 600
        currentBeta = 5.0
        madgwick.q1 = 1.0f
        madgwick.q2 = 0.0f
        madgwick.q3 = 0.0f
        madgwick.q4 = 0.0f
    }

    fun updateGps(lat: Double, lng: Double, speedKts: Double) {
        currentLat = lat
        currentLng = lng
        currentSpeedKts = speedKts
    }

    /**
     * Called for each gyroscope sample; keeps the last 20 samples.
     */
    fun onGyroEvent(wx: Float, wy: Float, wz: Float, timestampNs: Long) {
        pendingGyro.add(GyroSample(wx, wy, wz, timestampNs))
        if (pendingGyro.size > 20) {
            pendingGyro.removeAt(0)
        }
    }

    /**
     * Called for each accelerometer sample
     */
    fun onAccelEvent(ax: Float, ay: Float, az: Float, timestampNs: Long) {
        // Integer division truncates, e.g. 1_234_567_890 ns gives 1234 ms; history keys use this
        // value.
        val timeMs = timestampNs / 1000000L

        // 1. Time step estimation
        val dt = if (lastTrackPoint != null && lastTrackPoint!!.timeNs > 0L) {
            val diffNs = timestampNs - lastTrackPoint!!.timeNs
            (diffNs.toDouble() / 1_000_000_000.0).coerceIn(0.005, 0.05)
        } else {
            0.01
        }

        // 2. Average the pending gyro rates
        var sumWx = 0f
        var sumWy = 0f
        var sumWz = 0f
        // With no gyro samples the rates stay zero, so the filter update sees no rotation.
        if (pendingGyro.isNotEmpty()) {
            for (g in pendingGyro) {
                sumWx += g.wx
                sumWy += g.wy
                sumWz += g.wz
            }
            sumWx /= pendingGyro.size.toFloat()
            sumWy /= pendingGyro.size.toFloat()
            sumWz /= pendingGyro.size.toFloat()
        }

        // 3. Handle adaptive betas and calibrations
        var correctedAx = ax
        var correctedAy = ay
        var correctedAz = az
        if (isCalibrated) {
            correctedAx = (ax - calOffsetX) / calGainX
            correctedAy = (ay - calOffsetY) / calGainY
            correctedAz = (az - calOffsetZ) / calGainZ
        }

        val beta: Float
        // Uses the scheduled value but never below BETA, while currentBeta itself keeps
        // decreasing.
        if (betaCountdown > 0) {
            betaCountdown--
            beta = currentBeta.toFloat().coerceAtLeast(BETA)
            currentBeta -= betaDecay
        } else {
            beta = BETA
        }

        // 4. Update Madgwick Filter
        madgwick.update(sumWx, sumWy, sumWz, correctedAx, correctedAy, correctedAz, beta, dt)

        // 5. Gravity compensation (extract pure vertical acceleration)
        val aWorld = SurfrRotator.rotateVector(madgwick, correctedAx / SensorManager.GRAVITY_EARTH, correctedAy / SensorManager.GRAVITY_EARTH, correctedAz / SensorManager.GRAVITY_EARTH)
        val aVert = aWorld.z

        // 6. Build TrackPoint
        val point = SurfrTrackPoint(
            timeNs = timestampNs,
            timeMs = timeMs,
            axRaw = ax, ayRaw = ay, azRaw = az,
            aVertWorld = aVert
        )
        // Snapshot of the orientation after this sample's update.
        point.quaternion[0] = madgwick.q1
        point.quaternion[1] = madgwick.q2
        point.quaternion[2] = madgwick.q3
        point.quaternion[3] = madgwick.q4

        // 7. Low-pass filter linearized acceleration
        val prev = lastTrackPoint
        // Slow exponential low-pass of vertical acceleration, e.g. a previous value of 0.0 and
        // aVert 1.0 give 0.03; findTakeoffStart looks for where it rises through zero.
        point.lplinez = if (prev == null) aVert.toDouble() else (prev.lplinez * 0.97 + aVert * 0.03)

        // 8. Integrate Velocity and PositionZ
        if (prev != null) {
            // Trapezoidal integration with the step clamped to 5–50 ms: previous aVert 2 and
            // current 4 over 10 ms add 0.03 m/s before the decay, and height uses the mean of the
            // two velocities the same way. This block is skipped for the first point.
            val deltaMs = (point.timeMs - prev.timeMs).coerceIn(5L, 50L).toDouble() / 1000.0
            val velMid = (prev.aVertWorld + point.aVertWorld) / 2.0
            point.velo = (prev.velo + velMid * deltaMs) * DECAY_VELO
            val posMid = (prev.velo + point.velo) / 2.0
            point.posZ = (prev.posZ + posMid * deltaMs) * DECAY_POSZ
        }

        // 9. Save point in history buffer
        historyMap[timeMs] = point
        if (historyMap.size > 6000) {
            historyMap.remove(historyMap.firstKey())
        }
        lastTrackPoint = point

        // Logging only; the impact decision is made in the state machine.
        if (state == 2) {
            if (Math.abs(point.aVertWorld) > 20.0f) {
                debugLog("CHECK IMPACT: aVert=${point.aVertWorld}, time=${point.timeMs}, takeoff=$takeoffTimestampMs, dt=${point.timeMs - takeoffTimestampMs}")
            }
        }

        // 10. Run the core Surfr state machine
        processSurfrStateMachine(point, prev)
    }

    /**
     * Until a previous point and MIN_HISTORY_SAMPLES stored points exist, no debug history is kept
     * and the state never changes.
     */
    private fun processSurfrStateMachine(curr: SurfrTrackPoint, prev: SurfrTrackPoint?) {
        if (prev == null) return
        if (historyMap.size < MIN_HISTORY_SAMPLES) return

        posZHistory.add(curr.posZ)
        if (posZHistory.size > 300) posZHistory.removeAt(0)

        aVertHistory.add(curr.aVertWorld.toDouble())
        if (aVertHistory.size > 300) aVertHistory.removeAt(0)

        when (state) {
            1 -> {
                // Takeoff needs an upward crossing between the previous and current posZ, e.g.
                // 0.48 → 0.52 with the watch threshold; staying above does not retrigger.
                val takeoffThreshold = if (mountMode == "BOARD") TAKEOFF_THRESHOLD_BOARD else TAKEOFF_THRESHOLD_WATCH
                val posCrossedUp = (curr.posZ > takeoffThreshold && prev.posZ <= takeoffThreshold)

                if (posCrossedUp && historyMap.size >= MIN_HISTORY_SAMPLES) {
                    // If no start is found, the machine stays in state 1 and waits for the next
                    // crossing.
                    val starts = findTakeoffStart(curr.timeMs)
                    if (starts != null) {
                        takeoffPoints.clear()
                        takeoffPoints.add(starts)
                        takeoffTimestampMs = starts
                        // Shifts the current sample's nanosecond time back by the millisecond gap
                        // to the start.
                        takeoffTimestampNs = curr.timeNs - (curr.timeMs - starts) * 1_000_000L
                        state = 2
                        debugLog("TAKING START at $starts, current time ${curr.timeMs}")
                    }
                }
            }
            2 -> {
                // Landing triggers are posZ falling through zero at least 1 s after takeoff,
                // |aVert| of 20 m/s² or more at least 650 ms after, or 22 s elapsed; an impact at
                // 700 ms counts, but a zero crossing at 700 ms does not.
                val dt = curr.timeMs - takeoffTimestampMs
                val posCrossedDown = (curr.posZ <= 0.0 && prev.posZ > 0.0) && dt >= 1000
                val hasImpact = (Math.abs(curr.aVertWorld) >= 20.0f) && dt >= 650
                val hasTimedOut = dt >= 22000

                if (posCrossedDown || hasImpact || hasTimedOut) {
                    landingTimestampMs = curr.timeMs
                    // An impact keeps 15 more samples in the window; the other triggers keep 5.
                    postLandingCountdown = if (hasImpact) 15 else 5
                    state = 3
                    debugLog("Landing trigger at ${curr.timeMs}: duration = ${dt}ms (cross=$posCrossedDown, impact=$hasImpact, timeout=$hasTimedOut). Collecting landing impact buffer...")
                }
            }
            3 -> {
                // Counts samples, not time; at zero the window is evaluated and the machine
                // returns to state 1 whatever the outcome.
                postLandingCountdown--
                if (postLandingCountdown <= 0) {
                    val finalEndMs = curr.timeMs
                    debugLog("Landing buffer complete at $finalEndMs, evaluating jump (airtime=${landingTimestampMs - takeoffTimestampMs}ms)...")
                    executeSurfrPostJumpCalculation(takeoffTimestampMs, finalEndMs, landingTimestampMs)
                    state = 1
                }
            }
        }
    }

    /**
     * Scans backward over up to 2.4 s before the current time, excluding the current sample, for
     * two marks below 0.5 m height: the latest lplinez rise through zero and the latest sample
     * with velocity under 1 m/s. When both have been seen, it returns the time where the scan
     * completed them, i.e. the earlier of the two. If only the velocity mark exists it returns
     * that; otherwise it returns null.
     */
    private fun findTakeoffStart(currentTimeMs: Long): Long? {
        val lookbackMs = 2400
        val bounds = historyMap.subMap(currentTimeMs - lookbackMs, currentTimeMs)
        val points = bounds.values.toList()
        if (points.isEmpty()) return null

        var lastLplineCross = 0L
        var lastVeloTurning = 0L

        // Starts at the second-to-last point so next is always valid; fewer than two points skip
        // the loop.
        for (i in points.size - 2 downTo 0) {
            val curr = points[i]
            val next = points[i + 1]

            if (lastLplineCross == 0L) {
                if (next.lplinez > 0.0 && curr.lplinez <= 0.0 && curr.posZ < 0.5) {
                    lastLplineCross = curr.timeMs
                }
            }

            if (lastVeloTurning == 0L) {
                if (curr.velo < 1.0 && curr.posZ < 0.5) {
                    lastVeloTurning = curr.timeMs
                }
            }

            if (lastLplineCross > 0L && lastVeloTurning > 0L) {
                return curr.timeMs
            }
        }

        if (lastVeloTurning > 0L) return lastVeloTurning
        return null
    }

    /**
     * Re-derives height for [startMs, endMs) from raw aVert without the per-sample decay, then
     * filters. Any rejection only logs and returns. Airtime uses landingMs, while the window also
     * holds the post-landing samples.
     */
    private fun executeSurfrPostJumpCalculation(startMs: Long, endMs: Long, landingMs: Long = endMs) {
        val bounds = historyMap.subMap(startMs, endMs)
        val points = bounds.values.toList()
        val N = points.size
        if (N < 20) {
            debugWarn("Surfr post-jump: too few points ($N), discarded")
            return
        }

        val airtimeSec = (landingMs - startMs).toDouble() / 1000.0

        // 1. Compute unbounded continuous velocity array and linear drift correction
        val velAllUnclamped = DoubleArray(N)
        var velSum = 0.0
        // Rectangular integration of aVert; index 0 stays 0.
        for (i in 1 until N) {
            val dt = (points[i].timeMs - points[i - 1].timeMs).toDouble() / 1000.0
            velSum += points[i].aVertWorld * dt
            velAllUnclamped[i] = velSum
        }
        // Subtracting i × (last / N) pulls the final value close to zero, e.g. N = 100 and a final
        // 2.0 m/s give a slope of 0.02 and a corrected end of 0.02.
        val velSlope = velAllUnclamped[N - 1] / N
        val velAll = DoubleArray(N)
        val posAllUnclamped = DoubleArray(N)
        var posSum = 0.0
        for (i in 1 until N) {
            val dt = (points[i].timeMs - points[i - 1].timeMs).toDouble() / 1000.0
            val corrVelo = velAllUnclamped[i] - i * velSlope
            velAll[i] = corrVelo
            posSum += corrVelo * dt
            posAllUnclamped[i] = posSum
        }
        // Same drift removal for height; the peak search starts at 0, so a curve that never rises
        // above zero leaves maxIdx at 0.
        val posZSlope = posAllUnclamped[N - 1] / N
        val posAll = DoubleArray(N)
        var maxPosZ = 0.0
        var maxIdx = 0
        for (i in 0 until N) {
            val corrPos = posAllUnclamped[i] - i * posZSlope
            posAll[i] = corrPos
            if (corrPos > maxPosZ) {
                maxPosZ = corrPos
                maxIdx = i
            }
        }

        // endPosZ and the peak ratio (maxIdx / N, e.g. index 40 of 100 gives 0.4) drive the
        // filters below.
        val endPosZ = posAll[N - 1]

        // 2. Surfr Strict Deviation filters
        val ratio = maxIdx.toDouble() / N

        // Filter 1: Accumulated drift must be within clean onset ranges (< 3.0 m)
        if (Math.abs(endPosZ) > 3.0) {
            debugWarn("Surfr Filter Rejected: velocorrected positionz still has huge deviation ($endPosZ), aborted")
            return
        }

        // Filter 2: Overly extreme kinematic drift ratios (g * t^2 / 8 with a 1.35 margin)
        val maxTheoreticalHeight = 1.22583125 * airtimeSec * airtimeSec * 1.35
        // Only airtimes under 1.8 s are checked; for 1.0 s the limit is max(1.2, 1.2258 × 1 × 1.35
        // ≈ 1.65) m, so a 2.0 m peak is rejected.
        if (airtimeSec < 1.8 && maxPosZ > Math.max(1.2, maxTheoreticalHeight)) {
            debugWarn("Surfr Filter Rejected: airtime aheight do drift ratio filter (h=$maxPosZ, maxBallistic=$maxTheoreticalHeight, airtime=$airtimeSec), aborted")
            return
        }

        // Filter 3: Minimum airtime metrics
        val threshLow = if (highSensitivity) MIN_AIRTIME_HIGH_SENS else {
            // Scales with the minimum height: 1.0 m gives 0.85 s, 0.2 m gives 0.57 s, and 3.0 m
            // would give 1.55 s but is capped at 0.85 s.
            val scale = customMinHeightM / MIN_HEIGHT_M
            (scale * 0.35 + 0.5).coerceIn(0.4, MIN_AIRTIME_SEC)
        }
        if (airtimeSec < threshLow) {
            debugWarn("Surfr Filter Rejected: airtime too short ($airtimeSec s < $threshLow s), aborted")
            return
        }

        // Filter 4: Sustained stability flat threshold check
        var stablePointsCount = 0
        // Counts points from the peak onward within 8 cm of it; more than 40% of the whole window
        // means a plateau, and the jump is rejected.
        for (i in maxIdx until N) {
            val dev = Math.abs(posAll[i] - maxPosZ)
            if (dev < 0.08) {
                stablePointsCount++
            }
        }
        if (stablePointsCount > N * 0.40) {
            debugWarn("Surfr Filter Rejected: height was so stable in time, aborted")
            return
        }

        // Filter 5: Minimum/Maximum jump relative phase ratio safety constraints
        if (ratio < 0.15 || ratio > 0.85) {
            debugWarn("Surfr Filter Rejected: max height reached too late/early in jump ($ratio), aborted")
            return
        }

        // 3. Generate sine/cosine height curve points every 0.25 s
        val rounded = { x: Double, dec: Int ->
            val f = if (dec == 1) 10.0 else 100.0
            (x * f).roundToInt() / f
        }

        // Rounds to one decimal when dec is 1 and two otherwise, e.g. 1.26 m gives 1.3 and 0.847 s
        // gives 0.85. The height check uses the rounded value, so 0.96 m passes a 1.0 m minimum.
        val jumpHMeters = rounded(maxPosZ, 1)
        val jumpAirtime = rounded(airtimeSec, 2)

        if (jumpHMeters < customMinHeightM) {
            debugWarn("Surfr Filter Rejected: height $jumpHMeters < min $customMinHeightM, aborted")
            return
        }

        jumpCounter++
        debugLog("SURFR JUMP RECORDED: ${jumpHMeters}m, airtime ${jumpAirtime}s (peakIdx=$maxIdx of $N)")

        val heightCurve = mutableListOf<HeightPoint>()
        heightCurve.add(HeightPoint(0.0, 0.0))

        // Every 0.25 s: a quarter sine up to the peak at ratio, then a quarter cosine down. With
        // 1.5 m, 1.0 s and ratio 0.4, t = 0.25 gives sin(0.625 × π/2) ≈ 0.83, so 1.2 m, and t =
        // 0.5 gives cos(0.167 × π/2) ≈ 0.97, so 1.4 m.
        val step = 0.25
        var t = step
        while (t < jumpAirtime) {
            val tt = t / jumpAirtime
            val scaleVal: Double
            if (tt <= ratio) {
                val tStep = tt / ratio
                scaleVal = sin(tStep * (Math.PI / 2.0))
            } else {
                val tStep = (tt - ratio) / (1.0 - ratio)
                scaleVal = cos(tStep * (Math.PI / 2.0))
            }
            val yPos = rounded(jumpHMeters * scaleVal, 1)
            heightCurve.add(HeightPoint(rounded(t, 2), Math.max(0.0, yPos)))
            t += step
        }
        // The loop stops before the rounded airtime, so this closing zero point is never
        // duplicated.
        heightCurve.add(HeightPoint(jumpAirtime, 0.0))

        // Negative elapsed time is clamped to 0, and 125000 ms gives "2m 5s".
        val elapsedMs = endMs - sessionStartTimeMs
        val formatTime = { ms: Long ->
            val totalSec = (ms / 1000L).coerceAtLeast(0L)
            val m = totalSec / 60L
            val s = totalSec % 60L
            "${m}m ${s}s"
        }

        val jumpEvent = JumpEvent(
            jumpCounter,
            jumpHMeters,
            jumpAirtime,
            rounded(currentSpeedKts, 1),
            0.0,
            2.5,
            3.5,
            startMs,
            formatTime(elapsedMs),
            heightCurve
        )

        // Runs synchronously inside the onAccelEvent call that closed the landing window.
        onJumpDetected(jumpEvent)
    }
}
