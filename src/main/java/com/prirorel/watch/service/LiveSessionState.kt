package com.prirorel.watch.service

import android.hardware.SensorManager

/**
 * Live-Zustand einer Recording-Session.
 */
data class LiveSessionState(
    val isRecording: Boolean = false,
    val durationS: Long = 0,

    // Letzter erkannter Sprung
    val lastJumpHeightM: Double = 0.0,
    val lastAirtimeS: Double = 0.0,
    val lastJumpDistanceM: Double = 0.0,

    // Statistiken
    val maxJumpHeight: Double = 0.0,
    val currentSpeedKts: Double = 0.0,
    val maxSpeedKts: Double = 0.0,
    val totalJumps: Int = 0,

    // Einstellungen
    val isWaterLocked: Boolean = false,
    val voiceCoachEnabled: Boolean = false,
    val vibrationEnabled: Boolean = true,
    val vibrateIntervalM: Int = 1,
    val vibrateThresholdM: Double = 3.0,
    val mountMode: String = "WRIST",
    val highSensitivity: Boolean = false,
    val customMinHeight: Double = 1.0,
    val alwaysOnDisplay: Boolean = true,       // AOD an/aus
    val autoWaterLock: Boolean = true,         // automatische Wasser-Sperre

    // Kompass-Daten
    val compassAccuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
    val headingDeg: Float = 0f,            // Azimut-Winkel in Grad
    val magneticFieldMicroTesla: Float = 0f,            // Magnetfeldstärke in µT
    val compassProgressPercent: Int = 0,      // Fortschritt der Kompass-Kalibrierung
    val compassStatus: String = "BEREIT",
    val isCompassCalibrating: Boolean = false,    // Flag, ob Kompass-Kalibrierung läuft
    val isCompassCalibrated: Boolean = false,

    // Kalibrierungs-Daten
    val isCalibrated: Boolean = false,
    val isCalibrating: Boolean = false,
    val calibrationMode: String = "QUICK",
    val calibrationCurrentStep: Int = 1,                 // Aktueller Kalibrierungsschritt
    val calibrationTotalSteps: Int = 1,            // Gesamtzahl Schritte
    val calibrationStepMessage: String = "",         // Titel des aktuellen Kalibrierungsschritts
    val calibrationActionMessage: String = "",      // Anleitungstext für den aktuellen Schritt
    val isSnapshotPhase: Boolean = true,  // Lage-Prüfung (true = korrekte Position)
    val calibrationProgressPercent: Int = 0,
    val calibrationPhaseMessage: String = "",
    val calibrationSamplingHz: Int = 0,        // gemessene Sample-Rate in Hz
    val calibrationOffsetX: Float = 0f,         // ermittelter Bias X-Achse
    val calibrationOffsetY: Float = 0f,         // ermittelter Bias Y-Achse
    val calibrationOffsetZ: Float = 0f,         // ermittelter Bias Z-Achse
    val calibrationScaleX: Float = 1f,           // Mess-Skalierung X-Achse
    val calibrationScaleY: Float = 1f,           // Mess-Skalierung Y-Achse
    val calibrationScaleZ: Float = 1f,            // Mess-Skalierung Z-Achse
    val isExtensiveCalibrated: Boolean = false      // Flag, ob erweiterte Kalibrierung durchgeführt wurde
)
