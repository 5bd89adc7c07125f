package app.garvimex.backup

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The settings a day-volume backup carries: settings.json holds the safe preference files
 * (BackupArchive.safePrefs; of "transcribe" only the hotwords) as
 * {"<file>": {"<key>": {"type": ..., "value": ...}}}. Keys stay on the phone, so secrets.json
 * has the same shape and is written empty.
 */
internal object BackupSettings {
    private val files = BackupArchive.safePrefs.map { it.removeSuffix(".xml") }.toSet()
    private val types = setOf("string", "int", "long", "float", "boolean", "set")

    // Device-sealed values are never taken from a backup (as in BackupRestore.restorePreferences).
    private val deviceOnly = setOf("encryptedKey", "customEncryptedKey")

    fun capture(context: Context, target: File) {
        val settings = JSONObject()
        files.forEach { name ->
            val values = context.getSharedPreferences(name, Context.MODE_PRIVATE).all
                .filterKeys { name != "transcribe" || it == "hotwords" }
                .filterKeys { it !in deviceOnly }
            val entries = JSONObject()
            values.forEach { (key, value) -> encode(value)?.let { entries.put(key, it) } }
            settings.put(name, entries)
        }
        File(target, "settings.json").writeText(settings.toString())
        File(target, "secrets.json").writeText(JSONObject().toString())
    }

    fun validate(settings: JSONObject, secrets: JSONObject) {
        listOf(settings, secrets).forEach { root ->
            root.keys().forEach { name ->
                require(name in files)
                val entries = root.getJSONObject(name)
                entries.keys().forEach { key ->
                    val entry = entries.getJSONObject(key)
                    require(entry.getString("type") in types && entry.has("value"))
                }
            }
        }
    }

    /** Writes the carried values over the current ones; keys the backup lacks are kept. */
    fun apply(context: Context, source: File) {
        val settings = JSONObject(File(source, "settings.json").readText())
        val secrets = JSONObject(File(source, "secrets.json").readText())
        validate(settings, secrets)
        listOf(settings, secrets).forEach { root ->
            root.keys().forEach { name ->
                val edit = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                val entries = root.getJSONObject(name)
                entries.keys().forEach { key ->
                    if (key in deviceOnly) return@forEach
                    val entry = entries.getJSONObject(key)
                    when (entry.getString("type")) {
                        "string" -> edit.putString(key, entry.getString("value"))
                        "int" -> edit.putInt(key, entry.getInt("value"))
                        "long" -> edit.putLong(key, entry.getLong("value"))
                        "float" -> edit.putFloat(key, entry.getDouble("value").toFloat())
                        "boolean" -> edit.putBoolean(key, entry.getBoolean("value"))
                        "set" -> entry.getJSONArray("value").let { array ->
                            edit.putStringSet(key, (0 until array.length()).map(array::getString).toSet())
                        }
                    }
                }
                // commit is synchronous, so the values are on disk before the process restarts.
                check(edit.commit())
            }
        }
    }

    private fun encode(value: Any?): JSONObject? = when (value) {
        is String -> JSONObject().put("type", "string").put("value", value)
        is Int -> JSONObject().put("type", "int").put("value", value)
        is Long -> JSONObject().put("type", "long").put("value", value)
        is Float -> JSONObject().put("type", "float").put("value", value.toDouble())
        is Boolean -> JSONObject().put("type", "boolean").put("value", value)
        is Set<*> -> JSONObject().put("type", "set").put("value", JSONArray(value.map { it.toString() }))
        else -> null
    }
}
