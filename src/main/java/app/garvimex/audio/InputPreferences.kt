/*
 * Persists the input choice in SharedPreferences under "choice", with "key" and "name" for a
 * device; read falls back to Phone for unknown or incomplete data.
 */
package app.garvimex.audio

import android.content.SharedPreferences

class InputPreferences(private val prefs: SharedPreferences) {
    fun read(): InputChoice = when (prefs.getString("choice", null)) {
        "auto" -> InputChoice.AutoExternal
        "device" -> {
            val key = prefs.getString("key", null)
            if (key.isNullOrBlank()) InputChoice.Phone
            else InputChoice.Device(key, prefs.getString("name", key) ?: key)
        }
        else -> InputChoice.Phone
    }

    fun write(choice: InputChoice) {
        // clear() drops a stale key and name when switching away from a device.
        val update = prefs.edit().clear()
        when (choice) {
            InputChoice.Phone -> update.putString("choice", "phone")
            InputChoice.AutoExternal -> update.putString("choice", "auto")
            is InputChoice.Device ->
                update.putString("choice", "device")
                    .putString("key", choice.key)
                    .putString("name", choice.name)
        }
        // commit() writes synchronously; a false result throws IllegalStateException.
        check(update.commit()) { "录音输入设置保存失败" }
    }
}
