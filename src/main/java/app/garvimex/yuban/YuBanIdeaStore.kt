package app.garvimex.yuban

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 灵感：文字或图片，只存在手机本地（图片拷进 filesDir/ideas），可以一条条交给煜办变成任务。
 *
 * The list is kept newest first in prefs as JSON; [ideas] is the state the screen reads.
 */
class YuBanIdeaStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("yuban_ideas", Context.MODE_PRIVATE)
    private val dir = File(appContext.filesDir, "ideas")

    var ideas: List<IdeaEntry> by mutableStateOf(load())
        private set

    /** Adds an idea; the image, when given, is copied so the idea keeps it after the share ends. */
    fun add(text: String, imageUri: Uri? = null): IdeaEntry? {
        val clean = text.trim()
        val id = UUID.randomUUID().toString()
        val imagePath = imageUri?.let { copyImage(it, id) }
        if (clean.isEmpty() && imagePath == null) return null
        val entry = IdeaEntry(id, clean, imagePath, System.currentTimeMillis())
        save(listOf(entry) + ideas)
        return entry
    }

    fun delete(id: String) {
        ideas.firstOrNull { it.id == id }?.imagePath?.let { File(it).delete() }
        save(ideas.filterNot { it.id == id })
    }

    /** Records the task title the idea was handed to. */
    fun markSynced(id: String, title: String) {
        save(ideas.map { if (it.id == id) it.copy(syncedTaskTitle = title) else it })
    }

    private fun copyImage(uri: Uri, id: String): String? = runCatching {
        dir.mkdirs()
        val file = File(dir, "$id.img")
        appContext.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            ?: return null
        file.absolutePath
    }.getOrNull()

    private fun save(list: List<IdeaEntry>) {
        ideas = list
        val array = JSONArray()
        list.forEach { e ->
            array.put(
                JSONObject()
                    .put("id", e.id)
                    .put("text", e.text)
                    .put("imagePath", e.imagePath ?: JSONObject.NULL)
                    .put("createdAt", e.createdAt)
                    .put("syncedTaskTitle", e.syncedTaskTitle ?: JSONObject.NULL),
            )
        }
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    private fun load(): List<IdeaEntry> {
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        return runCatching {
            JSONArray(raw).objects().map { o ->
                IdeaEntry(
                    id = o.optString("id"),
                    text = o.optString("text"),
                    imagePath = o.stringOrNull("imagePath"),
                    createdAt = o.optLong("createdAt"),
                    syncedTaskTitle = o.stringOrNull("syncedTaskTitle"),
                )
            }
        }.getOrDefault(emptyList())
    }

    private companion object {
        const val KEY_ITEMS = "items"
    }
}
