/*
 * Keeps updater settings in a private SharedPreferences file, where a missing key reads as null
 * for strings and 0 for longs.
 */
package app.garvimex.update

import android.content.Context
import android.content.SharedPreferences

class AndroidUpdateStore(context: Context) : UpdateStore {
    private val prefs = context.getSharedPreferences("app-update", Context.MODE_PRIVATE)

    override fun string(key: String): String? = prefs.getString(key, null)

    override fun long(key: String): Long = prefs.getLong(key, 0)

    override fun save(vararg values: Pair<String, Any?>) {
        val edit = prefs.edit()
        for ((key, value) in values) {
            // A null value removes the key. Only Long and String are accepted, and any other type
            // throws before commit, so nothing from that call is saved.
            when (value) {
                null -> edit.remove(key)
                is Long -> edit.putLong(key, value)
                is String -> edit.putString(key, value)
                else -> error("unsupported_update_preference")
            }
        }
        // synchronous write; fails loudly if it was not persisted
        check(edit.commit())
    }
}
