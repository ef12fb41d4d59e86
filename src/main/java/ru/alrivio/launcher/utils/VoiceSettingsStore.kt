/*
 * Keeps voice chat settings in two stores, the app's SharedPreferences and the [gui] section of a
 * settings.ini file, and keeps them in step. load merges the two field by field, with any
 * preference key that exists overriding the ini value, and then writes the result back to both
 * stores. save, importJson and resetDefaults clamp the values and write preferences first, then
 * the ini file, and report only the ini outcome. The ini file is read by a hand-written parser.
 * Writes try ini4j first and, if it throws, rebuild the whole file from the parsed sections.
 */
package ru.alrivio.launcher.utils

import android.content.Context
import app.config.AppConfig
import java.io.File
import org.json.JSONObject

object VoiceSettingsStore {
    const val KEY_ENABLE = "VOICE_ENABLE"
    const val KEY_VOLUME = "VOICE_VOLUME"
    const val KEY_MICRO = "VOICE_MICRO"
    const val KEY_NO_TIMEOUT = "VOICE_NO_TIMEOUT"
    const val KEY_TIMEOUT_SEC = "VOICE_TIMEOUT_SEC"
    /**
     * Written to the ini as VoiceDistance on every write, but it is not part of Values and is
     * never read back.
     */
    const val VOICE_DISTANCE = 7
    const val MIN_TIMEOUT_SEC = 10

    /**
     * The defaults here match the fallbacks in load, readValues and importJson, and toJson emits
     * the same keys importJson reads, so exported JSON imports back unchanged.
     */
    data class Values(
        val enable: Boolean = true,
        val volume: Int = 55,
        val micro: Int = 65,
        val noTimeout: Boolean = false,
        val timeoutSec: Int = MIN_TIMEOUT_SEC
    ) {
        fun toJson(): String = JSONObject().apply {
            put("enable", enable)
            put("volume", volume)
            put("micro", micro)
            put("noTimeout", noTimeout)
            put("timeoutSec", timeoutSec)
        }.toString()
    }

    fun defaults(): Values = Values()

    fun load(context: Context): Values {
        val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val ini = readValues(context)
        // The merge runs when at least one preference key exists, and each field is chosen on its
        // own. For example, if the preferences hold only VOICE_VOLUME=120, volume becomes 100 and
        // every other field comes from the ini.
        val merged = if (
            prefs.contains(KEY_VOLUME) ||
            prefs.contains(KEY_MICRO) ||
            prefs.contains(KEY_ENABLE) ||
            prefs.contains(KEY_TIMEOUT_SEC) ||
            prefs.contains(KEY_NO_TIMEOUT)
        ) {
            Values(
                enable = if (prefs.contains(KEY_ENABLE)) prefs.getBoolean(KEY_ENABLE, true) else ini.enable,
                volume = if (prefs.contains(KEY_VOLUME)) prefs.getInt(KEY_VOLUME, 55).coerceIn(0, 100) else ini.volume,
                micro = if (prefs.contains(KEY_MICRO)) prefs.getInt(KEY_MICRO, 65).coerceIn(0, 100) else ini.micro,
                noTimeout = if (prefs.contains(KEY_NO_TIMEOUT)) prefs.getBoolean(KEY_NO_TIMEOUT, false) else ini.noTimeout,
                timeoutSec = if (prefs.contains(KEY_TIMEOUT_SEC)) prefs.getInt(KEY_TIMEOUT_SEC, MIN_TIMEOUT_SEC).coerceIn(MIN_TIMEOUT_SEC, 50) else ini.timeoutSec
            )
        } else {
            ini
        }
        // Both stores are rewritten even when nothing changed, so load has side effects: it can
        // create the preference keys and the ini file.
        writePreferences(context, merged)
        writeIniFile(context, merged)
        return merged
    }

    /**
     * A missing file or section yields defaults. Enable is true unless the value is exactly "0",
     * and noTimeout is true only for exactly "1". For the numbers, VoiceTimeoutSec=5 gives 10, and
     * "abc" falls back to 10.
     */
    fun readValues(context: Context? = null): Values {
        val gui = readIniSections(context)["gui"].orEmpty()
        val enabled = (gui["VoiceChatEnable"] ?: "1") != "0"
        val volume = gui["VoiceVolume"]?.toIntOrNull()?.coerceIn(0, 100) ?: 55
        val micro = gui["MicroVolume"]?.toIntOrNull()?.coerceIn(0, 100) ?: 65
        val noTimeout = (gui["VoiceNoTimeout"] ?: "0") == "1"
        val timeout = gui["VoiceTimeoutSec"]?.toIntOrNull()?.coerceIn(MIN_TIMEOUT_SEC, 50) ?: MIN_TIMEOUT_SEC
        return Values(enabled, volume, micro, noTimeout, timeout)
    }

    fun save(context: Context, values: Values): Boolean {
        // Only the numeric fields are clamped; the two flags pass through unchanged.
        val clamped = values.copy(
            volume = values.volume.coerceIn(0, 100),
            micro = values.micro.coerceIn(0, 100),
            timeoutSec = values.timeoutSec.coerceIn(MIN_TIMEOUT_SEC, 50)
        )
        // Preferences are written before the ini and are kept even if the ini write then fails,
        // since only the ini result is returned.
        writePreferences(context, clamped)
        return writeIniFile(context, clamped)
    }

    fun importJson(context: Context, json: String): String {
        return try {
            val parsed = JSONObject(json)
            // Out-of-range numbers are left as they are here, because save clamps them. noTimeout
            // goes through readBooleanFromJson so that numbers and "1" or "true" strings are also
            // accepted.
            val values = Values(
                enable = parsed.optBoolean("enable", true),
                volume = parsed.optInt("volume", 55),
                micro = parsed.optInt("micro", 65),
                noTimeout = readBooleanFromJson(parsed, "noTimeout", false),
                timeoutSec = parsed.optInt("timeoutSec", MIN_TIMEOUT_SEC)
            )
            if (save(context, values)) "ok" else "Ошибка записи settings.ini"
        } catch (e: Exception) {
            // Malformed JSON lands here. The caller gets a fixed message, and the exception text
            // goes only to the log.
            LauncherHelper.writeLogFile(context, 'e', e.message)
            "Ошибка сохранения"
        }
    }

    fun resetDefaults(context: Context): String {
        return if (save(context, defaults())) "ok" else "Ошибка записи settings.ini"
    }

    /**
     * Examples: 2 gives true, "TRUE" gives true, "yes" gives false, an explicit null gives
     * fallback, and a nested object gives fallback.
     */
    fun readBooleanFromJson(parsed: JSONObject, key: String, fallback: Boolean): Boolean {
        if (!parsed.has(key) || parsed.isNull(key)) return fallback
        return when (val value = parsed.get(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> fallback
        }
    }

    fun writePreferences(context: Context, values: Values) {
        // commit writes synchronously; its success flag is ignored.
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLE, values.enable)
            .putInt(KEY_VOLUME, values.volume)
            .putInt(KEY_MICRO, values.micro)
            .putBoolean(KEY_NO_TIMEOUT, values.noTimeout)
            .putInt(KEY_TIMEOUT_SEC, values.timeoutSec)
            .commit()
    }

    fun getSettingsFile(context: Context? = null): File {
        // The external app directory is used when a context is given and that directory is
        // available; otherwise the fixed configured path is used.
        val target = context?.getExternalFilesDir(null)?.let { File(it, "SAMP/settings.ini") }
        if (target != null) {
            return target
        }
        return File(AppConfig.SETTINGS_FILE_PATH)
    }

    /**
     * Sections and keys keep their file order, so the fallback writer preserves order. A key
     * repeated within a section keeps its last value.
     */
    fun readIniSections(context: Context? = null): Map<String, MutableMap<String, String>> {
        val target = getSettingsFile(context)
        val sections = LinkedHashMap<String, MutableMap<String, String>>()
        if (!target.exists()) return sections
        try {
            var section = ""
            target.forEachLine { raw ->
                val line = raw.trim()
                // Lines starting with ";" or "#" are comments; lines before the first header are
                // dropped by the section check further down.
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) return@forEachLine
                if (line.startsWith("[") && line.endsWith("]")) {
                    // "[ gui ]" becomes "gui". An empty header "[]" sets section to "", so the
                    // lines after it are skipped.
                    section = line.substring(1, line.length - 1).trim()
                    sections.getOrPut(section) { LinkedHashMap() }
                    return@forEachLine
                }
                if (section.isEmpty() || !line.contains("=")) return@forEachLine
                // Splitting happens at the first "=", so "a=b=c" gives key "a" and value "b=c".
                val key = line.substringBefore("=").trim()
                val value = line.substringAfter("=").trim()
                if (key.isNotEmpty()) {
                    sections.getOrPut(section) { LinkedHashMap() }[key] = value
                }
            }
        } catch (e: Exception) {
            // an unreadable file yields whatever was parsed so far
        }
        return sections
    }

    fun writeIniFile(context: Context, values: Values): Boolean {
        try {
            val target = getSettingsFile(context)
            target.parentFile?.mkdirs()
            // An empty file is created so that both write paths have an existing target.
            if (!target.exists()) {
                target.createNewFile()
            }
            try {
                val ini = org.ini4j.Wini(target)
                // Turns off ini4j's escaping so the values are stored as written.
                ini.config.isEscape = false
                ini.put("gui", "VoiceChatEnable", if (values.enable) "1" else "0")
                ini.put("gui", "VoiceVolume", values.volume.toString())
                ini.put("gui", "MicroVolume", values.micro.toString())
                ini.put("gui", "VoiceNoTimeout", if (values.noTimeout) "1" else "0")
                ini.put("gui", "VoiceTimeoutSec", values.timeoutSec.toString())
                ini.put("gui", "VoiceDistance", VOICE_DISTANCE.toString())
                // VoiceQuietMode is forced to "0" on every write.
                ini.put("gui", "VoiceQuietMode", "0")
                ini.store()
                return true
            } catch (winiError: Exception) {
                // ini4j failed: rewrite the file by hand below
            }

            // The fallback drops comments and blank lines and rewrites every entry as "key =
            // value", while keeping all other sections.
            val sections = LinkedHashMap(readIniSections(context))
            val guiSection = sections.getOrPut("gui") { LinkedHashMap() }
            guiSection["VoiceChatEnable"] = if (values.enable) "1" else "0"
            guiSection["VoiceVolume"] = values.volume.toString()
            guiSection["MicroVolume"] = values.micro.toString()
            guiSection["VoiceNoTimeout"] = if (values.noTimeout) "1" else "0"
            guiSection["VoiceTimeoutSec"] = values.timeoutSec.toString()
            guiSection["VoiceDistance"] = VOICE_DISTANCE.toString()
            guiSection["VoiceQuietMode"] = "0"

            val builder = StringBuilder()
            sections.forEach { (name, entries) ->
                if (builder.isNotEmpty()) builder.append('\n')
                builder.append('[').append(name).append("]\n")
                entries.forEach { (key, value) -> builder.append(key).append(" = ").append(value).append('\n') }
            }
            java.io.FileOutputStream(target).use { output ->
                output.write(builder.toString().toByteArray(Charsets.UTF_8))
                // Syncing the descriptor pushes the bytes to storage before true is returned.
                output.fd.sync()
            }
            return true
        } catch (e: Exception) {
            LauncherHelper.writeLogFile(context, 'e', "VoiceSettingsStore: ${e.message}")
            return false
        }
    }
}
