/*
 * Keeps several backup restore points in a store by writing each point as a JSON manifest under
 * history/ that maps logical volume paths to content-addressed objects under objects/. sync loads
 * the newest point and wraps the store in a View seeded with that point's refs. It then lets
 * DayVolumes write its volumes through the View, uploads only staged objects the store lacks,
 * writes the new manifest, and prunes old points and unreferenced objects. Reads go through
 * selected or latest, which return a View that checks each volume against its ref's size and
 * SHA-256. Point names carry the time, total bytes and encryption flag, and load rejects a
 * manifest whose contents disagree with its name.
 */
package app.garvimex.backup

import android.content.Context
import app.garvimex.data.CaptureDatabase
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object HistoryVolumes {
    // Unreferenced objects younger than this are left in place during cleanup.
    private const val GRACE = 24L * 60 * 60 * 1000
    /**
     * Manifests whose format field differs from this value are rejected by load.
     */
    private const val FORMAT = 39

    /**
     * Keeps only names that metadata can parse, newest first; equal times are ordered by name
     * descending so the first entry is stable.
     */
    fun list(store: VolumeStore): List<RemoteBackup> =
        store.files("history")
            .mapNotNull { metadata(it.path) }
            .distinctBy { it.name }
            .sortedWith(compareByDescending<RemoteBackup> { it.at }.thenByDescending { it.name })

    /**
     * With no point yet, the store itself is returned unchanged.
     */
    fun latest(store: VolumeStore, work: File): VolumeStore {
        val latest = list(store).firstOrNull() ?: return store
        return selected(store, latest.name, work)
    }

    fun selected(store: VolumeStore, name: String, work: File): VolumeStore =
        View(store, load(store, name, work).refs, work)

    /**
     * Falls back to the state DayVolumes reads from the store itself when no history point exists,
     * and is null when that also yields nothing.
     */
    fun summary(store: VolumeStore, work: File, passphrase: String?): BackupSummary? {
        val latest = list(store).firstOrNull()
        return if (latest != null) load(store, latest.name, work).summary()
        else DayVolumes.readState(store, work, passphrase)?.summary()
    }

    fun sync(
        context: Context,
        database: CaptureDatabase,
        store: VolumeStore,
        work: File,
        passphrase: String?,
        keep: Int = 7,
        now: Long = System.currentTimeMillis(),
    ): BackupSummary {
        // Any other retention count fails with IllegalArgumentException.
        require(keep in setOf(1, 3, 7, 30))
        work.mkdirs()
        val snapshots = list(store)
        val latest = snapshots.firstOrNull()?.let { load(store, it.name, work) }
        // Keeps point times strictly increasing: with now at 500 and the latest point at 900, the
        // new point is stamped 901.
        val consistent = maxOf(now, (latest?.at ?: 0L) + 1L)
        val base = latest?.refs.orEmpty()
        val stage = File(work, "objects").apply { mkdirs() }
        // Objects are staged under work/objects, and fallback to unmapped store paths is on only
        // when there is no earlier point, so a first sync can pick up volumes already in the
        // store.
        val view = View(store, base, stage, latest == null)
        val summary = DayVolumes.sync(context, database, view, File(work, "generate"), passphrase, consistent)
        val current = requireNotNull(DayVolumes.readState(view, work, passphrase))
        // The state archive plus every day and feature path listed in the freshly read manifest
        // make up the point's volumes.
        val logical = buildList {
            add(stateName(summary.encrypted))
            listOf("days", "features").forEach { name ->
                val array = current.manifest.getJSONArray(name)
                repeat(array.length()) { add(array.getJSONObject(it).getString("path")) }
            }
        }.distinct()
        // freeze gives each volume a ref, turning any volume still unmapped into a
        // content-addressed object.
        val refs = logical.map(view::freeze)
        var uploaded = 0L
        // Only objects staged in this run are candidates, and one already in the store is skipped,
        // so unchanged content is not sent again; uploaded counts only the bytes actually sent.
        refs.distinctBy { it.path }.forEach { ref ->
            val file = view.staged[ref.path] ?: return@forEach
            if (!store.exists(ref.path)) {
                store.put(ref.path, file)
                uploaded += file.length()
            }
        }
        // An object shared by several logical paths is counted once, matching the check in load.
        val total = refs.distinctBy { it.path }.sumOf { it.bytes }
        val fingerprint = UUID.randomUUID().toString().replace("-", "").take(12)
        // The fingerprint has its dashes stripped, so the name splits into exactly time, total,
        // fingerprint and e or p, as metadata expects.
        val name = "history/garvimex-point-$consistent-$total-$fingerprint-${if (summary.encrypted) "e" else "p"}.json"
        val manifest = JSONObject()
            .put("format", FORMAT)
            .put("at", consistent)
            .put("bytes", total)
            .put("uploaded", uploaded)
            .put("days", summary.days)
            .put("encrypted", summary.encrypted)
            .put(
                "refs",
                JSONArray().apply {
                    refs.forEach { ref ->
                        put(JSONObject().put("logical", ref.logical).put("path", ref.path).put("bytes", ref.bytes).put("sha256", ref.hash))
                    }
                },
            )
        val metadata = File(work, "point.json").also { it.writeText(manifest.toString()) }
        store.put(name, metadata)
        val created = RemoteBackup(name, consistent, total, summary.encrypted, false)
        try {
            // The new point is passed in explicitly in case the listing does not show it yet; any
            // failure here becomes a BackupFailure saying the point was saved but cleanup did not
            // finish.
            cleanup(store, (listOf(created) + snapshots).distinctBy { it.name }, keep, work, now)
        } catch (_: Exception) {
            throw BackupFailure("备份已保存，但旧备份清理未完成，下次备份时重试", true)
        }
        // The reported upload size includes the manifest file itself.
        return BackupSummary(summary.days, total, consistent, uploaded + metadata.length(), true, summary.encrypted)
    }

    @Throws(BackupFailure::class)
    private fun cleanup(store: VolumeStore, known: List<RemoteBackup>, keep: Int, work: File, now: Long) {
        // Listing again picks up points written since sync listed; ordering is by time only.
        val ordered = (known + list(store)).distinctBy { it.name }.sortedByDescending { it.at }
        val kept = ordered.take(keep)
        // Every kept manifest is loaded, so one unreadable kept point aborts cleanup before
        // anything is deleted.
        val needed = kept.flatMap { load(store, it.name, work).refs }.map { it.path }.toSet()
        // Only manifests are deleted here; their objects go in the sweep below if no kept point
        // refers to them.
        ordered.drop(keep).forEach { store.delete(it.name) }
        store.files("objects").forEach { file ->
            if (file.path !in needed && objectPath(file.path) && file.modifiedAt > 0 && file.modifiedAt <= now - GRACE) {
                store.delete(file.path)
            }
        }
        // Files returned by legacy that BackupNames.metadata accepts are deleted as well.
        store.legacy().filter { BackupNames.metadata(it) != null }.forEach(store::delete)
    }

    private fun load(store: VolumeStore, name: String, work: File): Point {
        val metadata = requireNotNull(metadata(name))
        val temp = File(work, "point-${UUID.randomUUID()}")
        if (!store.read(name, temp)) {
            throw BackupFailure("这个历史恢复点已不存在，请刷新列表")
        }
        // Manifests outside 1 to 8,000,000 bytes are rejected before parsing.
        require(temp.length() in 1L..8_000_000L)
        val json = JSONObject(temp.readText())
        require(json.getInt("format") == FORMAT)
        // Contents must agree with the time, size and encryption flag taken from the name, so a
        // renamed manifest is refused.
        require(json.getLong("at") == metadata.at && json.getLong("bytes") == metadata.bytes && json.getBoolean("encrypted") == metadata.encrypted)
        val array = json.getJSONArray("refs")
        require(array.length() in 1..100_000)
        val refs = List(array.length()) { index ->
            val item = array.getJSONObject(index)
            Ref(item.getString("logical"), item.getString("path"), item.getLong("bytes"), item.getString("sha256"))
        }
        // Logical paths must be unique, though several may share one object.
        require(refs.map { it.logical }.distinct().size == refs.size)
        // Each object path must be its own hash under objects/ with a .bin suffix, and each size
        // must lie between 1 and 2,147,483,648 bytes.
        refs.forEach { ref ->
            require(legacyVolumePath(ref.logical) && objectPath(ref.path) && ref.path == "objects/${ref.hash}.bin" && ref.bytes in 1L..2_147_483_648L)
        }
        val state = stateName(metadata.encrypted)
        require(refs.any { it.logical == state })
        // As in sync, the total counts each distinct object once.
        require(refs.distinctBy { it.path }.sumOf { it.bytes } == metadata.bytes)
        val uploaded = json.getLong("uploaded")
        val days = json.getInt("days")
        require(uploaded >= 0 && days >= 0)
        // The manifest's own size is added to uploaded, matching what sync reported.
        return Point(name, metadata.at, metadata.bytes, uploaded + temp.length(), days, metadata.encrypted, refs)
    }

    private fun metadata(path: String): RemoteBackup? {
        if (!historyPath(path)) return null
        // For garvimex-point-1000-5120-a1b2c3d4e5f6-e.json the parts are 1000, 5120, the
        // fingerprint and e, giving time 1000, 5120 bytes and encrypted.
        val value = path.substringAfter("garvimex-point-").removeSuffix(".json").split("-")
        return RemoteBackup(path, value[0].toLong(), value[1].toLong(), value[3] == "e", false)
    }

    private fun stateName(encrypted: Boolean) = "garvimex-state.zip${if (encrypted) ".enc" else ""}"
    private data class Ref(val logical: String, val path: String, val bytes: Long, val hash: String)
    private data class Point(
        val name: String,
        val at: Long,
        val bytes: Long,
        val uploaded: Long,
        val days: Int,
        val encrypted: Boolean,
        val refs: List<Ref>,
    ) {
        fun summary() = BackupSummary(days, bytes, at, uploaded, true, encrypted)
    }

    // Maps logical volume paths onto content-addressed objects, staging new objects locally.
    private class View(
        private val store: VolumeStore,
        refs: List<Ref>,
        private val work: File,
        private val legacyFallback: Boolean = false,
    ) : VolumeStore {
        /**
         * Maps each logical path to its ref; put, copy and delete edit it, so a later freeze sees
         * the current contents.
         */
        val entries = refs.associateBy { it.logical }.toMutableMap()
        /**
         * Maps an object path to a local copy made in this View; read prefers it over the store.
         */
        val staged = mutableMapOf<String, File>()
        /**
         * Deleted logical paths are hidden even from the fallback to the raw store.
         */
        private val deleted = mutableSetOf<String>()

        @Throws(BackupFailure::class)
        override fun read(path: String, target: File): Boolean {
            require(legacyVolumePath(path))
            if (path in deleted) return false
            // A path the point does not map is read straight from the store only when fallback is
            // on.
            val ref = entries[path] ?: return legacyFallback && store.read(path, target)
            val local = staged[ref.path]
            if (local != null) {
                local.copyTo(target, overwrite = true)
            } else if (!store.read(ref.path, target)) {
                throw BackupFailure("历史备份数据缺失，未恢复任何内容")
            }
            // Size and SHA-256 are checked for both staged and remote copies, so a corrupt object
            // fails instead of restoring bad data.
            if (target.length() != ref.bytes || BackupArchive.sha(target) != ref.hash) {
                throw BackupFailure("历史备份数据校验失败，未恢复任何内容")
            }
            // Volumes ending in .enc must also hold data that BackupEncryption.isEncrypted
            // accepts.
            if (path.endsWith(".enc") && !BackupEncryption.isEncrypted(target)) {
                throw BackupFailure("加密备份格式不正确")
            }
            return true
        }

        @Throws(BackupFailure::class)
        override fun exists(path: String): Boolean {
            if (path in deleted) return false
            val ref = entries[path] ?: return legacyFallback && store.exists(path)
            return ref.path in staged || store.exists(ref.path)
        }

        override fun put(path: String, source: File) {
            require(legacyVolumePath(path))
            val hash = BackupArchive.sha(source)
            val ref = "objects/$hash.bin"
            // Identical content maps to the same file, so it is copied only once per work
            // directory.
            val copy = File(work, hash).apply { if (!exists()) source.copyTo(this, overwrite = false) }
            staged[ref] = copy
            entries[path] = Ref(path, ref, copy.length(), hash)
            deleted -= path
        }

        @Throws(BackupFailure::class)
        fun freeze(path: String): Ref {
            // Mapped paths are returned as they are; otherwise the volume is read, possibly
            // through the fallback, and put again to gain a content address.
            entries[path]?.let { return it }
            val temp = File(work, "freeze-${UUID.randomUUID()}")
            check(read(path, temp))
            put(path, temp)
            temp.delete()
            return entries.getValue(path)
        }

        override fun delete(path: String) {
            // Marking the path stops read and exists from falling back to the raw store.
            entries -= path
            deleted += path
        }

        @Throws(BackupFailure::class)
        override fun copy(from: String, to: String) {
            // The target shares the source's object, so no bytes are copied.
            entries[to] = freeze(from).copy(logical = to)
            deleted -= to
        }

        /**
         * Returns an empty list, so the View reports no legacy files.
         */
        override fun legacy() = emptyList<String>()
    }
}
