/*
 * Holds the user's choices (theme, save format and four test parameters) as one immutable value,
 * and stores it field by field in the private "settings" preferences file. loadSettings rebuilds
 * an AppSettings from the stored keys and falls back to the no-argument default for each field on
 * its own. saveSettings writes every field back under the same keys, so both methods must keep key
 * names and value types in step.
 */
package com.example.dnsbenchmark

import android.content.Context

enum class AppTheme { AUTO, LIGHT, DARK }

// Формат файла с рабочими серверами: TXT — один IP на строку, CSV — таблица с задержкой
enum class SaveFormat { TXT, CSV }

/**
 * The no-argument form gives the defaults; the test values match DnsTester's own defaults.
 */
data class AppSettings(
    val theme: AppTheme = AppTheme.AUTO,
    val saveFormat: SaveFormat = SaveFormat.TXT,
    val pingCount: Int = 3,
    val timeoutMs: Int = 400,
    val delayBetweenPings: Int = 25,
    val maxConcurrent: Int = 30
)

class SettingsManager(context: Context) {
    /**
     * RulesTest opens this same file name to plant an unknown theme, so renaming it changes where
     * values are kept.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * A missing or unreadable value (a wrong type, an unknown enum name) gives its default.
     */
    fun loadSettings(): AppSettings {
        // d supplies every fallback, so the defaults are defined in the data class alone.
        val d = AppSettings()
        return AppSettings(
            theme = read { AppTheme.valueOf(prefs.getString("theme", null)!!) } ?: d.theme,
            saveFormat = read { SaveFormat.valueOf(prefs.getString("saveFormat", null)!!) } ?: d.saveFormat,
            pingCount = read { prefs.getInt("pingCount", d.pingCount) } ?: d.pingCount,
            timeoutMs = read { prefs.getInt("timeoutMs", d.timeoutMs) } ?: d.timeoutMs,
            delayBetweenPings = read { prefs.getInt("delayBetweenPings", d.delayBetweenPings) } ?: d.delayBetweenPings,
            maxConcurrent = read { prefs.getInt("maxConcurrent", d.maxConcurrent) } ?: d.maxConcurrent
        )
    }

    // apply() writes in the background, so this is safe to call on the main thread
    fun saveSettings(settings: AppSettings) {
        prefs.edit()
            .putString("theme", settings.theme.name)
            .putString("saveFormat", settings.saveFormat.name)
            .putInt("pingCount", settings.pingCount)
            .putInt("timeoutMs", settings.timeoutMs)
            .putInt("delayBetweenPings", settings.delayBetweenPings)
            .putInt("maxConcurrent", settings.maxConcurrent)
            .apply()
    }

    /**
     * Any exception becomes null so the caller's ?: default applies: the !! on an absent string, a
     * wrong stored type, or valueOf on an unknown name. For example, a stored theme "PURPLE" loads
     * as AUTO.
     */
    private fun <T> read(value: () -> T): T? = try { value() } catch (e: Exception) { null }
}
