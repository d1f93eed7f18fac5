/*
 * The watch screen: one scrolling column that shows the LiveSessionState published by
 * TrackingService and offers one control for each user action that MainActivity hands in.
 */
package com.prirorel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirorel.watch.service.LiveSessionState
import java.util.Locale

/**
 * SessionScreen keeps no state of its own. It reads only the state argument, and each button or
 * switch calls one of the lambdas. Nothing on screen changes until the caller passes in a new
 * LiveSessionState.
 */
@Composable
fun SessionScreen(
    state: LiveSessionState,
    onStartTracking: () -> Unit,
    onStopTracking: () -> Unit,
    onToggleWaterLock: () -> Unit,
    onPerformSync: () -> Unit,
    onToggleVoiceCoach: (Boolean) -> Unit,
    onToggleVibration: (Boolean) -> Unit,
    onSetMountMode: (String) -> Unit,
    onSetVibrateInterval: (Int) -> Unit,
    onSetVibrateThreshold: (Double) -> Unit,
    onToggleHighSensitivity: (Boolean) -> Unit,
    onSetMinJumpHeight: (Double) -> Unit,
    onStartManualJump: () -> Unit,
    onStartAutoCalibration: () -> Unit,
    onStartCustomCalibration: () -> Unit,
    onCancelCalibration: () -> Unit,
    onResetCalibration: () -> Unit,
    onToggleAOD: (Boolean) -> Unit,
    onToggleAutoWaterLock: (Boolean) -> Unit,
    onStartCompass: () -> Unit,
    onStopCompass: () -> Unit,
    onStartCompassMagCal: () -> Unit,
    onStopCompassMagCal: () -> Unit,
    onResetCompassCal: () -> Unit,
) {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            // Wide side and top padding keep the content inside a round display.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, end = 24.dp, top = 28.dp, bottom = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // While recording, the title carries the elapsed time from duration. For example,
                // durationS 125 shows as "● AUFNAHME 02:05".
                Title(if (state.isRecording) "● AUFNAHME ${duration(state.durationS)}" else "priroRel BEREIT")
                // START and STOP share one slot, so only the label that fits isRecording exists on
                // screen. The tests click them by these labels.
                if (state.isRecording) Action("STOP", onStopTracking, Color(0xFFC62828))
                else Action("START", onStartTracking, Color(0xFF2E7D32))
                // The label follows the lock, so "Sperre AUS" is the text to click while unlocked.
                // Both labels call the same toggle lambda.
                Action(if (state.isWaterLocked) "💧 Sperre AN" else "Sperre AUS", onToggleWaterLock, active(state.isWaterLocked))
                Action("Sync", onPerformSync)

                Title("Sprünge")
                // All figures go through num or m, so decimals use a German comma, e.g. "2,5 m".
                Info("Letzter: ${m(state.lastJumpHeightM)} · ${num(state.lastAirtimeS, 2)} s · ${m(state.lastJumpDistanceM)}")
                Info("Max: ${m(state.maxJumpHeight)} · Anzahl: ${state.totalJumps}")
                Info("Speed: ${num(state.currentSpeedKts)} kn · Max ${num(state.maxSpeedKts)} kn")

                Title("Einstellungen")
                Toggle("Sprachcoach", state.voiceCoachEnabled, onToggleVoiceCoach)
                Toggle("Vibration", state.vibrationEnabled, onToggleVibration)
                Toggle("Hohe Empfindlichkeit", state.highSensitivity, onToggleHighSensitivity)
                Toggle("Always-On-Display", state.alwaysOnDisplay, onToggleAOD)
                Toggle("Auto-Wassersperre", state.autoWaterLock, onToggleAutoWaterLock)
                Info("Montage: ${state.mountMode}")
                // The two mode buttons are passed a bare Modifier instead of Action's fillMaxWidth
                // default, so both fit side by side. The chosen one is the button whose label
                // equals state.mountMode.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (mode in listOf("WRIST", "BOARD")) {
                        // The label string itself is what onSetMountMode receives, so "WRIST" and
                        // "BOARD" must match what the receiver expects.
                        Action(mode, { onSetMountMode(mode) }, active(state.mountMode == mode), Modifier)
                    }
                }
                // Minus clamps at 1, so with an interval of 1 a press sends 1 again. Plus has no
                // upper bound here.
                Stepper("Vib.-Intervall", "${state.vibrateIntervalM} m",
                    { onSetVibrateInterval((state.vibrateIntervalM - 1).coerceAtLeast(1)) },
                    { onSetVibrateInterval(state.vibrateIntervalM + 1) })
                // The threshold moves in steps of 0.5, and no bound is applied in this screen. A
                // minus at 0.5 sends 0.0.
                Stepper("Vib.-Schwelle", m(state.vibrateThresholdM),
                    { onSetVibrateThreshold(state.vibrateThresholdM - 0.5) },
                    { onSetVibrateThreshold(state.vibrateThresholdM + 0.5) })
                // The minimum height moves in steps of 0.1 with no bound here. The new value is
                // computed from the current state, so each press builds on the value last shown.
                Stepper("Min. Sprunghöhe", m(state.customMinHeight),
                    { onSetMinJumpHeight(state.customMinHeight - 0.1) },
                    { onSetMinJumpHeight(state.customMinHeight + 0.1) })

                Title("Kalibrierung")
                // The order of the branches matters. A running calibration wins over any stored
                // result, and the extensive check comes before the plain one, so a 6-pose result
                // shows "6-Stufen kalibriert" even when isCalibrated is also true.
                Info(when {
                    state.isCalibrating -> "Läuft (${state.calibrationMode})"
                    state.isExtensiveCalibrated -> "6-Stufen kalibriert"
                    state.isCalibrated -> "Kalibriert"
                    else -> "Nicht kalibriert"
                })
                if (state.isCalibrating) {
                    Info("Schritt ${state.calibrationCurrentStep}/${state.calibrationTotalSteps}: ${state.calibrationStepMessage}")
                    Info(state.calibrationActionMessage)
                    // The prefix shows whether the calibrator accepts the current pose, followed
                    // by its progress percentage.
                    Info((if (state.isSnapshotPhase) "Lage OK · " else "Lage falsch · ") + "${state.calibrationProgressPercent} %")
                }
                // Only a non-empty phase message gets a line, so no blank row appears between
                // runs.
                if (state.calibrationPhaseMessage.isNotEmpty()) Info(state.calibrationPhaseMessage)
                Info("${state.calibrationSamplingHz} Hz")
                // Offsets are shown with 2 decimals and scales with 3, because scale values sit
                // close to 1, e.g. "0,999".
                Info("Offset: ${num(state.calibrationOffsetX, 2)} / ${num(state.calibrationOffsetY, 2)} / ${num(state.calibrationOffsetZ, 2)}")
                Info("Skala: ${num(state.calibrationScaleX, 3)} / ${num(state.calibrationScaleY, 3)} / ${num(state.calibrationScaleZ, 3)}")
                Action("Manueller Sprung", onStartManualJump)
                Action("Schnell-Kalibrierung", onStartAutoCalibration)
                Action("6-Stufen-Kalibrierung", onStartCustomCalibration)
                Action("Abbrechen", onCancelCalibration)
                Action("Kalibrierung zurücksetzen", onResetCalibration)

                Title("Kompass")
                // The heading is rounded to whole degrees and the field strength has one decimal.
                // A heading of 90 and a field of 50 µT read "90° · 50,0 µT".
                Info("${num(state.headingDeg, 0)}° · ${num(state.magneticFieldMicroTesla, 1)} µT")
                Info("Genauigkeit: ${state.compassAccuracy}" + if (state.isCompassCalibrated) " · kalibriert" else "")
                Info("${state.compassStatus} · ${state.compassProgressPercent} %")
                Action("Kompass Start", onStartCompass)
                Action("Kompass Stop", onStopCompass)
                // Only the label changes while the compass calibration runs; a click still calls
                // onStartCompassMagCal.
                Action(if (state.isCompassCalibrating) "Kompass-Kal. läuft" else "Kompass kalibrieren", onStartCompassMagCal)
                Action("Kompass-Kal. stoppen", onStopCompassMagCal)
                Action("Kompass zurücksetzen", onResetCompassCal)
            }
        }
    }
}

/**
 * The value is widened to Double so Float and Double fields share one formatter. The German locale
 * puts a comma before the decimals, e.g. num(2.5) gives "2,5" and num(90f, 0) gives "90".
 */
private fun num(value: Number, decimals: Int = 1) = String.format(Locale.GERMAN, "%.${decimals}f", value.toDouble())

/**
 * One decimal plus the unit, e.g. 1.25 becomes "1,3 m" with the rounding of String.format.
 */
private fun m(value: Double) = "${num(value)} m"

/** Blue for a control that is on or chosen, grey otherwise. */
private fun active(on: Boolean) = if (on) Color(0xFF1565C0) else Color(0xFF455A64)

/**
 * Minutes are never folded into hours, so 3725 s shows as "62:05". Locale.ROOT keeps the digits
 * plain.
 */
private fun duration(seconds: Long) = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)

/**
 * The top padding sets each section title apart from the controls above it.
 */
@Composable
private fun Title(text: String) = Text(text, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp,
    textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))

@Composable
private fun Info(text: String) = Text(text, color = Color(0xFFE0E0E0), fontSize = 12.sp, textAlign = TextAlign.Center)

/**
 * The default modifier stretches a button across the column. Callers inside a Row pass their own
 * modifier so several buttons fit.
 */
@Composable
private fun Action(label: String, onClick: () -> Unit, color: Color = Color(0xFF37474F),
                   modifier: Modifier = Modifier.fillMaxWidth()) =
    Button(onClick, modifier, colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) { Text(label, fontSize = 13.sp) }

/**
 * Only the whole row is toggleable, so a tap on the label or the switch reaches onChange exactly
 * once, with the new checked value. Tests click the label text for this reason.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Color.White, fontSize = 12.sp)
        // A null onCheckedChange makes the Switch display-only, so it does not handle the tap a
        // second time after the row.
        Switch(checked, onCheckedChange = null)
    }

/** A value between a minus and a plus button; the buttons are named "<label> -" and "<label> +". */
@Composable
private fun Stepper(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The visible glyph is a minus sign "−", not a hyphen, so tests and accessibility services
        // find the button by its description, e.g. "Min. Sprunghöhe -".
        Action("−", onMinus, modifier = Modifier.width(40.dp).semantics { contentDescription = "$label -" })
        // The label and value sit on two lines joined by "\n". MainActivityTest looks for exactly
        // "Vib.-Schwelle\n2,5 m".
        Text("$label\n$value", Modifier.weight(1f), color = Color.White, fontSize = 11.sp, textAlign = TextAlign.Center)
        Action("+", onPlus, modifier = Modifier.width(40.dp).semantics { contentDescription = "$label +" })
    }
