/*
 * Sets aside a fixed list of database, file and preference paths before a restore, and can put
 * them back afterwards. prepare copies each existing path under original/ and then writes a
 * manifest of which paths existed. ready becomes true only once that manifest exists. rollback
 * moves the copies back, deletes paths that did not exist before, and then brings the preference
 * files and in-process preferences back in line. clear discards the journal.
 */
package app.garvimex.backup

import android.content.Context
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class RestoreJournal(private val context: Context) {
    private val data = File(context.applicationInfo.dataDir)
    private val root = File(context.noBackupFilesDir, "restore-journal")
    private val manifest = AtomicFile(File(root, "ready.json"))
    private val paths = listOf(
        "databases/capture.db",
        "databases/capture.db-wal",
        "databases/capture.db-shm",
        "databases/capture.db-journal",
        "databases/capture.db.voiceprint-features/",
        "files/prompts/",
        "files/skills/",
        "shared_prefs",
    )

    val ready: Boolean
        get() = manifest.baseFile.isFile || File(manifest.baseFile.path + "").isFile

    // Copies the current app data aside and records which paths existed, so rollback can restore them.
    fun prepare() {
        // deleteRecursively also succeeds when root is absent, so a first prepare passes and any
        // stale copy from an earlier run is dropped.
        check(root.deleteRecursively())
        check(root.mkdirs())
        val entries = JSONArray()
        paths.forEach { path ->
            val source = File(data, path)
            entries.put(JSONObject().put("path", path).put("exists", source.exists()))
            if (source.exists()) {
                check(source.copyRecursively(File(root, "original/$path")))
            }
        }
        // The manifest is written only after all copies are made, so an interrupted prepare leaves
        // ready false.
        val output = manifest.startWrite()
        try {
            output.write(entries.toString().toByteArray())
            manifest.finishWrite(output)
        } catch (t: Exception) {
            manifest.failWrite(output)
            throw t
        }
    }

    fun rollback() {
        if (!ready) {
            clear()
            return
        }
        // This is captured before the loop replaces shared_prefs, so it can later find preference
        // files that the rollback removed.
        val currentPreferences = File(data, "shared_prefs")
            .listFiles()
            .orEmpty()
            .filter { it.extension == "xml" }
            .map { it.nameWithoutExtension }
            .toSet()
        val restoredPreferences = JSONArray(manifest.openRead().bufferedReader().use { it.readText() })
        for (index in 0 until restoredPreferences.length()) {
            val entry = restoredPreferences.getJSONObject(index)
            val path = entry.getString("path")
            // Confines manifest entries to the fixed list so rollback never deletes or renames any
            // other path.
            require(path in paths)
            val original = File(root, "original/$path")
            val target = File(data, path)
            when {
                !entry.getBoolean("exists") -> check(target.deleteRecursively())
                original.exists() -> {
                    check(target.deleteRecursively())
                    target.parentFile!!.mkdirs()
                    // renameTo moves the copy away, so a repeated rollback finds no original for
                    // this entry and falls through to the later branches.
                    check(original.renameTo(target))
                }

                // If the path existed before but neither the copy nor the target is present,
                // rollback fails here. If the target is present without a copy, it is left
                // unchanged.
                !target.exists() -> error("Check failed.")
            }
        }
        val restoredFiles = File(data, "shared_prefs")
            .listFiles()
            .orEmpty()
            .filter { it.extension == "xml" }
        val removedPreferences = currentPreferences - restoredFiles
            .map { it.nameWithoutExtension }
            .toSet()
        // Clears preferences that no longer have a file, since the in-process SharedPreferences
        // would otherwise keep their old values.
        removedPreferences.forEach {
            check(context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit())
        }
        restoredFiles.forEach { BackupRestore.restorePreferences(context, it, true) }
    }

    fun clear() = check(root.deleteRecursively())
}
