/*
 * Mirrors a map of managed Markdown files onto the remote folder in bounded batches. Per-file
 * hashes, templates and a pending temporary name are kept in PushSyncState. A run first cleans up
 * a leftover temporary upload and ensures the folders. It then deletes recorded files that are
 * gone or being rebuilt, and uploads templates whose source hash changed. Each step saves state
 * right away, so an interrupted run resumes from what was recorded.
 */
package app.garvimex.push

import java.util.UUID
import org.json.JSONObject

class FolderSync(private val remote: FolderRemote, private val state: PushSyncState) {
    companion object {
        /**
         * Lists the paths this sync may write or delete: six fixed names, plus patterns for dated
         * daily, transcript, weekly and archive files.
         */
        fun owned(path: String): Boolean =
            path in setOf(
                "README.md","recent-days-index.md","starred-highlights.md",
                "todos-and-appointments.md","ideas.md","decisions-and-facts.md"
            ) || path.matches(Regex("(?:daily|transcripts)/[0-9]{4}-[0-9]{2}/[0-9]{4}-[0-9]{2}-[0-9]{2}-[A-Za-z]{3}_(?:daily-record|transcript)\\.md")) ||
                path.matches(Regex("weekly/[0-9]{4}-W[0-9]{2}_[0-9]{4}-[0-9]{4}_weekly-review\\.md")) ||
                path.matches(Regex("archive/[0-9]{4}/(?:ideas|decisions-and-facts)\\.md"))
    }

    // rebuilding 为 true 时，本地记录中所有归 garvimex 管理的文件都会先删除，再重新上传。
    fun run(files: Map<String, String>, category: Boolean, now: Long, limit: Int = 20): SyncBatch {
        // Any unmanaged key fails the run with IllegalArgumentException before anything is
        // touched.
        require(files.keys.all(::owned))
        require(limit in 1..20)
        state.json.optString("temporary").takeIf(String::isNotEmpty)?.let { part ->
            val target = part.substringBefore(".part-")
            if (owned(target) && part.substringAfter(".part-", "").matches(Regex(""))) remote.delete(part)
            // The record is dropped and saved whether or not the part file was deleted.
            state.json.remove("temporary"); state.save()
        }
        remote.directories()
        if (category) remote.directories("inbox")
        val rebuilding = state.json.optBoolean("rebuilding")
        val previous = state.files.keys().asSequence().toList().filter { path ->
            // Nothing is deleted while the current trace has skipped entries. At most 20
            // managed leftovers are deleted per run.
            PushTrace.current()?.skipped?.isNotEmpty() != true &&
                owned(path) && (rebuilding || path !in files)
        }
        // State is saved after each delete, so a crash mid-loop leaves no record of files already
        // removed.
        previous.take(20).forEach {
            remote.delete(it)
            state.files.remove(it); state.templates.remove(it); state.save()
        }
        val deleted = previous.take(20).size
        // With more than 20 leftovers nothing is uploaded and the rebuilding flag stays set. For
        // example, 25 leftovers give 20 deletions now and the remaining 5 on the next run.
        if (previous.size > 20) return SyncBatch(0, deleted, true)
        if (rebuilding) { state.json.remove("rebuilding"); state.save() }
        // The hash is taken on the template before the time placeholder is filled, so a new time
        // alone never triggers an upload.
        val changed = files.filterNot { (path, template) ->
            state.files.optJSONObject(path)?.optString("sourceHash") == template.sha256()
        }
        val batch = changed.entries.take(limit)
        batch.forEach { (path, template) ->
            val value = template.replace("{{RESOUND_UPDATED}}", MemoryFolder.updatedText(now), false)
            // The part name sits beside its target, as in a.md.part- followed by a UUID, so finish
            // can move it into place.
            val marker = "$path.part-${UUID.randomUUID()}"
            // The temporary name is saved first so a leftover part file can be removed on the next run.
            state.json.put("temporary", marker); state.save()
            remote.putTemporary(marker, value)
            remote.finish(marker, path)
            // Hashes of both the template and the uploaded text are recorded. Only sourceHash is
            // read for change detection here.
            state.files.put(path, JSONObject().put("sourceHash", template.sha256()).put("sha256", value.sha256()))
            state.templates.put(path, template); state.json.remove("temporary"); state.save()
        }
        // For example, 25 changed files with limit 20 upload 20 and report that more remain.
        return SyncBatch(batch.size, deleted, changed.size > limit)
    }
}
