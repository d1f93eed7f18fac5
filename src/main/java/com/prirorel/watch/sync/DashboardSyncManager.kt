/*
 * Uploads recorded tracking sessions to a configurable dashboard server and pulls settings back
 * from it over HTTP. The base URL is kept in private shared preferences and read on every request,
 * so a new value applies to the next call. Both suspend functions run their blocking OkHttp calls
 * on the IO dispatcher and return every outcome, including thrown exceptions, as a Result. Fetched
 * settings are cached as raw JSON, and two algorithm flags are passed to the running tracking
 * service if one exists.
 */
package com.prirorel.watch.sync

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.prirorel.watch.service.TrackingService
import com.prirorel.watch.storage.SessionRecord
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DashboardSyncManager(private val context: Context) {

    /**
     * One client serves both calls: connecting gives up after 5 s, writing a request body may take
     * up to 15 s, and each read waits up to 10 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    var dashboardUrl: String
        get() {
            val prefs = context.getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
            // The elvis fallback covers the nullable return of getString, so callers always get a
            // non-null base URL.
            return prefs.getString("dashboard_url", "https://dashboard.example") ?: "https://dashboard.example"
        }
        set(value) {
            val prefs = context.getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
            // apply() writes to disk asynchronously, but the in-memory value is visible at once to
            // the getter in the same process.
            prefs.edit().putString("dashboard_url", value).apply()
        }

    /**
     * Lädt das komplette Session-Objekt an das Dashboard-Backend weiter
     */
    suspend fun uploadSession(session: SessionRecord): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Gson serializes the whole record by reflection, so its field names become the JSON
            // keys.
            val jsonPayload = gson.toJson(session)
            val requestBody = jsonPayload.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("$dashboardUrl/api/tracker-sessions")
                .header("Content-Type", "application/json")
                .post(requestBody)
                .build()

            // execute() blocks, and use closes the response. Only 2xx codes count as success.
            // Network errors or an invalid URL throw and end up in the outer catch.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Result.success("Session erfolgreich übertragen!")
                } else {
                    Result.failure(Exception("Server Fehler: ${response.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Zieht die JSON Einstellungen vom Dashboard
     */
    suspend fun fetchSettings(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$dashboardUrl/api/settings")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body becomes an empty string, which is still cached. It then fails
                    // to parse and is silently ignored.
                    val body = response.body?.string() ?: ""
                    
                    // Geladene Settings lokal zwischenspeichern
                    val prefs = context.getSharedPreferences("prirorel_prefs", Context.MODE_PRIVATE)
                    prefs.edit().putString("cached_settings_json", body).apply()

                    // Synchronisiere die relevanten Live-Parameter mit dem aktiven Tracker Service
                    try {
                        val rootJson = JsonParser.parseString(body).asJsonObject
                        // A root or "algorithm" value that is not a JSON object throws and is
                        // swallowed below.
                        val algorithm = rootJson.getAsJsonObject("algorithm")
                        if (algorithm != null) {
                            if (algorithm.has("voice_coach_enabled")) {
                                val voiceEnabled = algorithm.get("voice_coach_enabled").asBoolean
                                // Each flag is applied on its own, so
                                // {"algorithm":{"vibration_enabled":false}} changes only
                                // vibration. With no running service, the values exist only in the
                                // cache.
                                TrackingService.currentInstance?.setVoiceCoachEnabled(voiceEnabled)
                            }
                            if (algorithm.has("vibration_enabled")) {
                                val vibEnabled = algorithm.get("vibration_enabled").asBoolean
                                TrackingService.currentInstance?.setVibrationEnabled(vibEnabled)
                            }
                        }
                    } catch (e: Exception) {
                        // ignore malformed settings JSON
                    }

                    // Success is reported even when the settings JSON could not be applied.
                    Result.success("Einstellungen synchronisiert!")
                } else {
                    Result.failure(Exception("Fehler beim Abrufen der Einstellungen: ${response.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
