/*
 * Keeps a backup in a VolumeStore as per-day row volumes, per-day voiceprint feature volumes and
 * one state archive holding the manifest, state rows, settings, secrets, skill and prompt files.
 * sync reads the previous state and reuses volumes whose fingerprint still matches. It uploads
 * changed volumes after keeping the stored copy under previousPath, then writes a new manifest and
 * state archive and deletes stale paths. Paths still to delete are recorded as pendingDeletes so
 * the next sync can finish them. restore reads the newest valid state, fetches and checks every
 * listed volume, and rebuilds the database and state files in a fresh directory. export runs sync
 * against a directory store and zips the result, which isBundle recognises.
 */
package app.garvimex.backup

import android.content.Context
import android.util.AtomicFile
import app.garvimex.data.CaptureDatabase
import app.garvimex.prompts.LocalPromptTemplates
import app.garvimex.skills.SkillFiles
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

internal object DayVolumes {
    /**
     * Written into every manifest and required to match exactly when a state is read, so a state
     * carrying any other format value is rejected.
     */
    private const val FORMAT = 37
    /**
     * Seven days in milliseconds (7 × 86,400,000); legacy store names are only swept once this
     * much time has passed since startedAt.
     */
    private const val WEEK = 604_800_000L

    /**
     * A state that passed readState's checks: its parsed manifest, the directory it was unpacked
     * into, and the stored envelope's size.
     */
    data class State(val manifest: JSONObject, val directory: File, val bytes: Long) {
        val encrypted get() = manifest.getBoolean("encrypted")
        val days get() = manifest.getJSONArray("days")
        fun summary(): BackupSummary {
            val daySizes = days.entries().sumOf { it.getLong("size") }
            // Feature entries are deduplicated by path before their sizes are summed, so a path
            // listed twice counts once; day entries are not deduplicated.
            val features = manifest.getJSONArray("features").entries().distinctBy {
                it.getString("path")
            }
            // Total = state envelope + all day volumes + unique feature volumes, e.g. a 2,000-byte
            // state, days of 5,000 and 3,000 and one 1,000-byte feature give 11,000; the uploaded
            // figure adds the state envelope to the manifest's uploadedPayloadBytes.
            return BackupSummary(
                days.length(),
                bytes + daySizes + features.sumOf { it.getLong("size") },
                manifest.getLong("at"),
                manifest.getLong("uploadedPayloadBytes") + bytes,
                true,
                encrypted
            )
        }
    }

    private fun JSONArray.entries() = (0 until length()).map { getJSONObject(it) }
    /**
     * The two modes use different names, so an encrypted and a plaintext state can both exist in
     * the store until sync deletes the one for the other mode.
     */
    private fun stateName(encrypted: Boolean) =
        "garvimex-state.zip" + if (encrypted) ".enc" else ""

    /**
     * Only files become entries, sorted by relative path, with '/' separators and a zero
     * timestamp, so entry order and times do not depend on walk order or file times.
     */
    fun zip(root: File, target: File) {
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            root.walkTopDown().filter(File::isFile).sortedBy {
                it.relativeTo(root).path
            }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(root).invariantSeparatorsPath).apply {
                    time = 0L
                })
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    fun unzip(source: File, target: File, allowed: (String) -> Boolean) {
        // mkdirs returns false when the directory already exists, so each unpack must go into a
        // new directory.
        check(target.mkdirs())
        val names = mutableSetOf<String>()
        // One budget of 2^31 bytes for all entries together; the require fails as soon as the
        // decompressed total exceeds it.
        var remaining = 2_147_483_648L
        ZipInputStream(source.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Directory entries, repeated names and any name the caller's filter rejects fail
                // the whole unpack.
                require(!entry.isDirectory && names.add(entry.name) && allowed(entry.name))
                val file = File(target, entry.name)
                // The resolved path must lie strictly inside target, so names using .. or absolute
                // paths are rejected before anything is written.
                require(file.canonicalPath.startsWith(target.canonicalPath + File.separator))
                file.parentFile!!.mkdirs()
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = zip.read(buffer)
                        if (read < 0) break
                        remaining -= read
                        require(remaining >= 0)
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
    }

    /**
     * An unencrypted file is returned as is; otherwise it is decrypted into a new uniquely named
     * file in work using the stored and the supplied passphrase.
     */
    private fun plaintext(file: File, work: File, stored: String?, supplied: String?) =
        if (!BackupEncryption.isEncrypted(file)) file else File(work, "plain-${UUID.randomUUID()}")
            .also { BackupEncryption.decrypt(file, it, stored, supplied) }

    fun readState(
        store: VolumeStore,
        work: File,
        stored: String?,
        supplied: String? = null
    ): State? {
        var error: Exception? = null
        // The encrypted name is tried first, then the plaintext one; a name the store cannot read
        // adds no candidate.
        val states = listOf(true, false).mapNotNull { encrypted ->
            val envelope = File(work, "state-${UUID.randomUUID()}")
            if (!store.read(stateName(encrypted), envelope)) return@mapNotNull null
            try {
                val content = File(work, "state-content-${UUID.randomUUID()}")
                unzip(plaintext(envelope, work, stored, supplied), content) {
                    // Only these four fixed files plus skill and prompt files accepted by
                    // BackupArchive.allowed may appear in a state archive.
                    it in setOf("manifest.json", "rows.jsonl", "settings.json", "secrets.json") ||
                        BackupArchive.allowed(it) &&
                        (it.startsWith("files/skills/") || it.startsWith("files/prompts/"))
                }
                val manifest = JSONObject(File(content, "manifest.json").readText())
                // The encrypted flag inside the manifest must agree with the name the state was
                // read under.
                require(manifest.getInt("format") == FORMAT &&
                    manifest.getBoolean("encrypted") == encrypted)
                val listed = manifest.getJSONArray("files").entries()
                // The unpacked files must be exactly the manifest's files list plus manifest.json
                // itself, with nothing extra or missing; each listed file then has to match its
                // size and SHA-256.
                require(listed.map { it.getString("path") }.toSet() + "manifest.json" ==
                    content.walkTopDown().filter(File::isFile).map {
                        it.relativeTo(content).invariantSeparatorsPath
                    }.toSet())
                listed.forEach { verifyFile(File(content, it.getString("path")), it) }
                BackupSettings.validate(JSONObject(File(content, "settings.json").readText()),
                    JSONObject(File(content, "secrets.json").readText()))
                // bytes is the stored envelope's size, not the size of the unpacked content.
                State(manifest, content, envelope.length())
            } catch (failure: Exception) {
                error = failure
                null
            }
        }
        // Any failed candidate fails the whole read, even if another state was readable.
        error?.let { throw it }
        // When both states are valid, the one with the larger at wins; null when the store has
        // neither.
        return states.maxByOrNull { it.manifest.getLong("at") }
    }

    private fun verifyFile(file: File, expected: JSONObject) {
        require(file.isFile && file.length() == expected.getLong("size") &&
            BackupArchive.sha(file) == expected.getString("sha256"))
    }

    /**
     * The same entry shape serves volumes in days/features and files inside the state, and
     * verifyFile checks against it.
     */
    private fun fileInfo(file: File, path: String) = JSONObject()
        .put("path", path)
        .put("size", file.length())
        .put("sha256", BackupArchive.sha(file))

    private fun fileAssets(context: Context, target: File) {
        listOf(
            "files/skills/" to SkillFiles.fileLock,
            "files/prompts/" to LocalPromptTemplates.fileLock
        ).forEach { (prefix, lock) ->
            synchronized(lock) {
                val root = File(context.applicationInfo.dataDir, prefix)
                root.walkTopDown()
                    .filter(File::isFile)
                    .map { it.relativeTo(root).invariantSeparatorsPath.removeSuffix(".bak") }
                    .filter { BackupArchive.allowed(prefix + it) }
                    .toSet()
                    .forEach { path ->
                        val copy = File(target, prefix + path).apply { parentFile!!.mkdirs() }
                        AtomicFile(File(root, path)).openRead().use { input ->
                            copy.outputStream().use { input.copyTo(it) }
                        }
                    }
            }
        }
    }

    fun sync(
        context: Context,
        database: CaptureDatabase,
        store: VolumeStore,
        work: File,
        passphrase: String?,
        at: Long = System.currentTimeMillis()
    ): BackupSummary {
        work.mkdirs()
        // The stored passphrase is tried with none supplied; only the two listed messages are
        // tolerated, leaving old null so every volume is uploaded fresh, and any other
        // BackupFailure aborts the sync.
        val old = try {
            readState(store, work, passphrase, null)
        } catch (error: BackupFailure) {
            if (error.human != "口令不对" && error.human != "这份备份加了密，请输入口令") throw error
            null
        }
        // Finish deletions left pending by the previous state, never touching a path it still lists.
        old?.manifest?.optJSONArray("pendingDeletes")?.let { pending ->
            val listed = old.manifest.getJSONArray("days").entries() +
                old.manifest.getJSONArray("features").entries()
            // Every path the old manifest lists, plus its own state name, must never be deleted
            // here.
            val protected = listed.map { it.getString("path") }.toSet() + stateName(old.encrypted)
            val known = listed.map {
                previousPath(it.getString("path"), it.getString("sha256"))
            }.toSet()
            (0 until pending.length()).forEach {
                val path = pending.getString(it)
                // A pending delete naming a live path aborts the sync instead of removing a volume
                // still in use.
                require(path !in protected)
                // Previous copies still named by the old manifest's entries are kept.
                if (path !in known) store.delete(path)
            }
        }
        val local = File(work, "capture.db")
        BackupArchive.snapshot(database, local)
        // Returns the schema and a map from date to row file, where the key "state" holds rows
        // that go into the state archive instead of a day volume.
        val prepared = DayVolumeRows.write(local, File(work, "rows"))
        val schema = prepared.first
        val files = prepared.second
        val encrypted = passphrase != null
        // True only when a previous state exists in the same encryption mode; reuse is allowed
        // only then, so switching mode re-uploads everything.
        val stateEncrypted = old?.encrypted == encrypted
        val encryptionSuffix = if (encrypted) ".enc" else ""
        val state = File(work, "new-state").apply { mkdirs() }
        files.getValue("state").copyTo(File(state, "rows.jsonl"))
        BackupSettings.capture(context, state)
        fileAssets(context, state)
        val oldDays = old?.days?.entries()?.associateBy { it.getString("date") } ?: emptyMap()
        val days = JSONArray()
        val features = JSONArray()
        var uploaded = 0L
        // Previous copies made during this run; they are added to cleanup and removed later unless
        // a current entry still names them.
        val published = mutableSetOf<String>()
        fun publish(
            envelope: File,
            path: String,
            old: JSONObject?
        ) {
            // The hash of what is currently stored comes from the old entry when it names the same
            // path, otherwise from downloading the object; null when nothing is stored there.
            val previous = when {
                old != null && old.getString("path") == path -> old.getString("sha256")
                else -> File(work, "before-${UUID.randomUUID()}")
                    .takeIf { store.read(path, it) }?.let(BackupArchive::sha)
            }
            // The stored content is preserved under previousPath before overwriting, so a reader
            // holding the old manifest can still fetch it; an existing preserved copy is left
            // untouched.
            if (previous != null && store.exists(path)) previousPath(path, previous).let { kept ->
                if (!store.exists(kept)) store.copy(path, kept)
                published.add(kept)
            }
            store.put(path, envelope)
            // Only volumes actually uploaded in this run count towards uploadedPayloadBytes.
            uploaded += envelope.length()
        }
        files.filterKeys { it != "state" }.forEach { (date, rows) ->
            val fingerprint = BackupArchive.sha(rows)
            val path = "days/garvimex-day-$date.zip$encryptionSuffix"
            val before = oldDays[date]
            // An unchanged volume is reused; if a previous copy exists, the current one is re-read and checked first.
            val kept = before.takeIf {
                // E.g. yesterday's entry with the same fingerprint and schema, its path present
                // and no previous copy stored, is reused without any download.
                stateEncrypted && it != null && it.getString("fingerprint") == fingerprint &&
                    it.getInt("schema") == schema && store.exists(path) &&
                    (!store.exists(previousPath(path, it.getString("sha256"))) ||
                        BackupArchive.sha(File(work, "check-$date").also { current ->
                            check(store.read(path, current))
                        }) == it.getString("sha256"))
            }
            if (kept != null) {
                days.put(kept)
                return@forEach
            }
            val directory = File(work, "day-$date").apply { mkdirs() }
            rows.copyTo(File(directory, "rows.jsonl"))
            val zip = File(work, "$date.zip").also { zip(directory, it) }
            // The zip becomes the envelope that is uploaded, encrypted with the passphrase when
            // one is given.
            val envelope = BackupEncryption.prepare(zip, passphrase)
            publish(envelope, path, before)
            days.put(fileInfo(envelope, path)
                .put("date", date).put("fingerprint", fingerprint).put("schema", schema))
        }
        val voiceprints = File(context.applicationInfo.dataDir,
            "databases/capture.db.voiceprint-features/")
        // listFiles returns null when the directory is missing; orEmpty then yields no features.
        val currentFeatures = voiceprints.listFiles().orEmpty().filter {
            it.isFile && BackupArchive.allowed("databases/capture.db.voiceprint-features/" + it.name)
        }
        val oldFeatures = old?.manifest?.getJSONArray("features")?.entries()
            ?.associateBy { it.optString("date") } ?: emptyMap()
        currentFeatures
            .groupBy {
                // Feature files are grouped by the day of their modification time in
                // DayVolumeRows.zone, giving one volume per day.
                Instant.ofEpochMilli(it.lastModified()).atZone(DayVolumeRows.zone).toLocalDate().toString()
            }
            .toSortedMap()
            .forEach { (date, files) ->
                val digests = files.sortedBy { it.name }.map { it.name to BackupArchive.sha(it) }
                // The fingerprint hashes "name sha" lines sorted by name, so adding, removing,
                // renaming or changing any file in that day changes it.
                val fingerprint = BackupArchive.sha(File(work, "features-$date.txt")
                    .apply { writeText(digests.joinToString("\n") { "${it.first} ${it.second}" }) })
                val path = "features/garvimex-features-$date.zip$encryptionSuffix"
                val listed = JSONArray(digests.map {
                    JSONObject().put("name", it.first).put("sha256", it.second)
                })
                val before = oldFeatures[date]
                // Feature volumes are reused on a matching fingerprint and an existing path alone,
                // without the schema or previous-copy check used for days.
                val kept = before.takeUnless {
                    !stateEncrypted || it == null || it.getString("fingerprint") != fingerprint ||
                        !store.exists(path)
                }
                if (kept != null) {
                    features.put(kept)
                    return@forEach
                }
                val directory = File(work, "features-$date").apply { mkdirs() }
                files.forEach { it.copyTo(File(directory, it.name), overwrite = true) }
                val zip = File(work, "features-$date.zip")
                zip(directory, zip)
                val envelope = BackupEncryption.prepare(zip, passphrase)
                publish(envelope, path, before)
                features.put(fileInfo(envelope, path).put("date", date)
                    .put("fingerprint", fingerprint).put("files", listed))
            }
        // startedAt is carried forward from the previous state, so it marks the first sync in this
        // chain.
        val startedAt = old?.manifest?.getLong("startedAt") ?: at
        val expectedDays = days.entries().map { it.getString("path") }.toSet()
        val expectedFeatures = features.entries().map { it.getString("path") }.toSet()
        val removedDays = oldDays.values.filter { it.getString("path") !in expectedDays }
        val removedFeatures = oldFeatures.values.filter { it.getString("path") !in expectedFeatures }
        // Previous copies named by current entries are subtracted from stale below, so fetch can
        // still fall back to them.
        val currentPrevious = (days.entries() + features.entries()).map {
            previousPath(it.getString("path"), it.getString("sha256"))
        }.toSet()
        val cleanup = removedDays.map { it.getString("path") } +
            removedFeatures.map { it.getString("path") } + published +
            removedDays.map { previousPath(it.getString("path"), it.getString("sha256")) } +
            removedFeatures.map { previousPath(it.getString("path"), it.getString("sha256")) } +
            stateName(!encrypted)
        // E.g. with at − startedAt = 700,000,000 ≥ 604,800,000, legacy names starting with
        // "garvimex-" that BackupNames.metadata can parse are also deleted; before a week they are
        // left alone.
        val stale = (cleanup + if (at - startedAt >= WEEK) {
            store.legacy().filter {
                it.startsWith("garvimex-") &&
                    BackupNames.metadata(it) != null
            }
        } else emptyList()).toSet() - currentPrevious
        val manifest = JSONObject()
            .put("format", FORMAT).put("schema", schema).put("at", at).put("startedAt", startedAt)
            .put("encrypted", encrypted).put("includesSecrets", true)
            .put("uploadedPayloadBytes", uploaded)
            .put("days", days).put("features", features)
            .put("pendingDeletes", JSONArray(stale.sorted()))
            .put("files", JSONArray(state.walkTopDown().filter(File::isFile).map {
                fileInfo(it, it.relativeTo(state).invariantSeparatorsPath)
            }.toList()))
        File(state, "manifest.json").writeText(DayVolumeRows.canonical(manifest))
        val zip = File(work, "state.zip").also { zip(state, it) }
        val envelope = BackupEncryption.prepare(zip, passphrase)
        // The new state is stored before any delete, so the stored state never points at a volume
        // that was already removed.
        store.put(stateName(encrypted), envelope)
        stale.forEach(store::delete)
        return State(manifest, state, envelope.length()).summary()
    }

    /**
     * Returns a downloaded volume matching its manifest entry, falling back to the previous copy
     * named by the expected SHA-256.
     */
    private fun fetch(store: VolumeStore, item: JSONObject, work: File): File {
        val path = item.getString("path")
        // Only paths that volumePath accepts and that contain a '/' are fetched.
        require(volumePath(path) && path.contains('/'))
        val current = File(work, "download-${UUID.randomUUID()}")
        // runCatching absorbs a size or hash mismatch so the previous copy is tried instead of
        // failing at once.
        if (store.read(path, current) && runCatching {
                verifyFile(current, item)
            }.isSuccess) {
            verifyFile(current, item)
            return current
        }
        val previous = previousPath(path, item.getString("sha256"))
        require(store.read(previous, current)) { "分卷缺失或损坏" }
        verifyFile(current, item)
        return current
    }

    fun restore(
        context: Context,
        store: VolumeStore,
        work: File,
        verified: File,
        stored: String?,
        supplied: String?
    ) {
        // Fails with a BackupFailure when the store has no state under either name; a failing
        // candidate throws from readState.
        val state = readState(store, work, stored, supplied) ?: throw BackupFailure("还没有按天分卷备份")
        val manifest = state.manifest
        val listedDays = state.days.entries()
        // Each date may appear only once, so rebuild never receives two volumes for one day.
        require(listedDays.map { it.getString("date") }.distinct().size == listedDays.size)
        val rows = listedDays.map { item ->
            require(item.getInt("schema") <= manifest.getInt("schema"))
            val zip = fetch(store, item, work)
            val directory = File(work, "day-${UUID.randomUUID()}")
            unzip(plaintext(zip, work, stored, supplied), directory) { it == "rows.jsonl" }
            File(directory, "rows.jsonl").also {
                // The unpacked rows must hash to the fingerprint recorded at sync, not just the
                // envelope to its sha256.
                require(BackupArchive.sha(it) == item.getString("fingerprint"))
            }
        }
        // verified must not exist yet, so restored files never mix with older ones.
        check(verified.mkdirs())
        manifest.getJSONArray("features").entries().forEach { listed ->
            val directory = File(work, "features-${UUID.randomUUID()}")
            val expected = listed.getJSONArray("files").entries()
            val names = expected.map { it.getString("name") }.toSet()
            val zip = fetch(store, listed, work)
            // Only names listed for this volume may be unpacked; each is then checked by name and
            // hash before copying.
            unzip(plaintext(zip, work, stored, supplied), directory) { it in names }
            expected.forEach { item ->
                val name = item.getString("name")
                require(BackupArchive.allowed("databases/capture.db.voiceprint-features/" + name))
                val source = File(directory, name)
                require(BackupArchive.sha(source) == item.getString("sha256"))
                File(verified, "databases/capture.db.voiceprint-features/" + name).apply {
                    parentFile!!.mkdirs()
                }.apply { source.copyTo(this) }
            }
        }
        // The database is rebuilt from the state rows plus every day's rows under the manifest's
        // schema.
        DayVolumeRows.rebuild(context, File(verified, "databases/capture.db"),
            manifest.getInt("schema"), File(state.directory, "rows.jsonl"), rows)
        // Settings, secrets, skill and prompt files from the state are copied into verified under
        // their relative paths; manifest.json and rows.jsonl are not.
        state.directory.walkTopDown().filter {
            it.isFile && it.name !in setOf("manifest.json", "rows.jsonl")
        }.forEach {
            File(verified, it.relativeTo(state.directory).invariantSeparatorsPath)
                .apply { parentFile!!.mkdirs() }.apply { it.copyTo(this) }
        }
        // Marks the verified directory as restored from day volumes, storing the format number.
        File(verified, "day-volumes").writeText(FORMAT.toString())
    }

    fun export(
        context: Context,
        database: CaptureDatabase,
        work: File,
        target: File,
        passphrase: String?
    ) {
        val staged = File(work, "bundle").apply { mkdirs() }
        // Runs a full sync into an empty directory store, so every volume and the state are
        // written there from scratch.
        sync(context, database, DirectoryVolumeStore(staged), File(work, "generate"), passphrase)
        zip(staged, target)
    }

    /**
     * True when any entry carries either state name; entries are read lazily and the scan stops at
     * the first match.
     */
    fun isBundle(file: File) = ZipInputStream(file.inputStream().buffered()).use { zip ->
        generateSequence { zip.nextEntry }.map(ZipEntry::getName).any {
            it == "garvimex-state.zip" || it == "garvimex-state.zip.enc"
        }
    }
}
