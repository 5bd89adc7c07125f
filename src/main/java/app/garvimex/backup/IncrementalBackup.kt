/*
 * Builds and checks incremental backups that hold only the changed database pages and changed
 * files, measured against a full backup kept as the base of a channel. generate packs a delta
 * against the channel's saved base when that base can still be reused. It ships the delta only if
 * it is at most half the size of the full archive, and otherwise ships the full archive. When the
 * full archive ships, the completion callback saves today's database and manifest as the new base.
 * verify accepts either format: full archives go straight to BackupArchive, while incremental ones
 * fetch and check their base, rebuild the database from pages and overlay the changed files.
 */
package app.garvimex.backup

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object IncrementalBackup {
    /**
     * Message of each BackupFailure raised when an incremental's base cannot be fetched, decrypted
     * or matched.
     */
    const val MISSING_BASE = "这份增量对应的完整备份已损坏或丢失"
    /**
     * Stamped into each saved base manifest; reusable rejects any base without this exact value.
     */
    private const val METHOD = "locked-copy-wal-v1"
    /**
     * Seven days in milliseconds (604,800,000); a base this old or older, or dated in the future,
     * is not reused.
     */
    private const val WEEK = 7L * 24 * 60 * 60 * 1000
    private const val DATABASE = "databases/capture.db"
    private const val MANIFEST = "manifest.json"

    /**
     * Fails if the archive has no manifest entry.
     */
    private fun manifest(zip: File): JSONObject = ZipFile(zip).use { z ->
        z.getInputStream(requireNotNull(z.getEntry(MANIFEST))).use {
            // Enforce the size bound before decoding.
            val bytes = readBytesLimited(it, 4 * 1024 * 1024)
            JSONObject(bytes.toString(Charsets.UTF_8))
        }
    }

    /**
     * Reads the whole stream but throws IllegalArgumentException as soon as the total would pass
     * limit; a stream of exactly limit bytes is accepted, which for manifest means 4,194,304
     * bytes.
     */
    private fun readBytesLimited(input: InputStream, limit: Int): ByteArray {
        val result = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return result.toByteArray()
            require(result.size() + read <= limit)
            result.write(buffer, 0, read)
        }
    }

    // Duplicate paths make the archive ambiguous, so they are rejected.
    private fun files(manifest: JSONObject): Map<String, JSONObject> {
        val array = manifest.getJSONArray("files")
        // The linked map keeps manifest order; put returns the previous value, so a non-null
        // result marks a duplicate path.
        val result = linkedMapOf<String, JSONObject>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val path = item.getString("path")
            require(BackupArchive.allowed(path) && result.put(path, item) == null)
        }
        // Every manifest must list the database, since reusable and pack look it up with getValue.
        require(result.containsKey(DATABASE))
        return result
    }

    /**
     * Any exception, such as a missing key or an unreadable header, becomes false. A base
     * qualifies only if it is under a week old, carries METHOD, matches today's header version,
     * page size and auto-vacuum mode, and still hashes to the sha256 in its manifest.
     */
    internal fun reusable(base: File, metadata: JSONObject, today: File, at: Long): Boolean =
        runCatching {
            val old = DatabasePages.header(base)
            val new = DatabasePages.header(today)
            val age = at - metadata.getLong("createdAt")
            age in 0 until WEEK &&
                metadata.getString("snapshotMethod") == METHOD &&
                old.version == new.version && old.pageSize == new.pageSize &&
                old.autoVacuum == new.autoVacuum &&
                BackupArchive.sha(base) == files(metadata).getValue(DATABASE).getString("sha256")
        }.getOrDefault(false)

    fun generate(
        context: Context,
        workspace: File,
        content: File,
        fullZip: File,
        at: Long,
        passphrase: String?,
        channel: String?,
        available: List<RemoteBackup>
    ): GeneratedBackup {
        val prefs = context.getSharedPreferences("backup", Context.MODE_PRIVATE)
        val bases = File(context.filesDir, "backup-base")
        val fullManifest = manifest(fullZip)
        val today = File(content, DATABASE)
        // With no channel nothing is looked up, so reuseName stays null and the full archive is
        // produced.
        val baseName = channel?.let { prefs.getString("base-$it", null) }
        val oldDatabase = baseName?.let { File(bases, "$it.db") }
        val oldManifest = baseName?.let { runCatching { JSONObject(File(bases, "$it.json").readText()) }.getOrNull() }
        // The base must also appear among the available remote backups as a full backup whose
        // encryption matches whether a passphrase is used now.
        val reuseName = baseName?.takeIf { name ->
            oldDatabase != null && oldManifest != null &&
                available.any { it.name == name && it.full && it.encrypted == (passphrase != null) } &&
                reusable(oldDatabase, oldManifest, today, at)
        }
        val uploadZip = reuseName?.let {
            File(workspace, "incremental.zip").also { out ->
                pack(it, oldDatabase!!, oldManifest!!, content, fullManifest, out)
            }
        }
        // A 10,000,000-byte full zip accepts a delta of 5,000,000 bytes but not one of 5,000,001.
        val chosen = uploadZip != null && uploadZip.length() <= fullZip.length() / 2
        val final = if (uploadZip != null && chosen) uploadZip else fullZip
        // Only a chosen incremental carries the base name in its file name.
        val fileName = BackupNames.create(at, passphrase != null, reuseName?.takeIf { chosen })
        val output = BackupEncryption.prepare(final, passphrase)
        // generate does not run the base update below; it lives in the callback handed to
        // GeneratedBackup and happens only when that callback is invoked.
        return GeneratedBackup(output, fileName, at) {
            // A full backup becomes the new base of its channel.
            if (channel != null && (!chosen || reuseName == null)) {
                check(bases.isDirectory || bases.mkdirs())
                val db = File(bases, "$fileName.db")
                val meta = File(bases, "$fileName.json")
                // The live database from content becomes the base, named after the new backup.
                atomicCopy(today, db)
                // Mutates fullManifest in place, adding the stamp that reusable later requires.
                fullManifest.put("snapshotMethod", METHOD)
                val metadata = AtomicFile(meta)
                val out = metadata.startWrite()
                try {
                    out.write(fullManifest.toString().toByteArray())
                    metadata.finishWrite(out)
                } catch (error: Exception) {
                    metadata.failWrite(out)
                    throw error
                }
                // Files no longer referenced by either channel's base are deleted.
                check(prefs.edit().putString("base-$channel", fileName).commit())
                val protected = listOf(prefs.getString("base-cloud", null), prefs.getString("base-local", null))
                // Every file in backup-base not named after the cloud or local base is deleted,
                // including this channel's previous base.
                bases.listFiles()?.filter { file -> protected.none { it != null && (file.name == "$it.db" || file.name == "$it.json") } }?.forEach { it.delete() }
            }
        }
    }

    /**
     * AtomicFile leaves the destination either fully replaced or as before; on error the partial
     * write is discarded and the error rethrown.
     */
    private fun atomicCopy(source: File, destination: File) {
        val atomic = AtomicFile(destination)
        val output = atomic.startWrite()
        try {
            source.inputStream().use { it.copyTo(output) }
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }

    /**
     * The delta manifest copies current and adds the base name and hash, page size, total and
     * changed page numbers, result hash, deleted paths and changed paths.
     */
    internal fun pack(
        baseName: String,
        base: File,
        baseManifest: JSONObject,
        content: File,
        current: JSONObject,
        zip: File
    ) {
        // Diff scratch lives beside the requested ZIP.
        val pages = File(zip.parentFile, "${zip.name}.pages")
        // The scratch page file is removed in finally whether packing succeeds or fails.
        try {
            val database = File(content, DATABASE)
            val changed = DatabasePages.diff(base, database, pages)
            val header = DatabasePages.header(database)
            val oldFiles = files(baseManifest)
            val newFiles = files(current)
            // A file counts as changed when the base lacks it, giving a null hash, or its sha256
            // differs.
            val changedFiles = newFiles.keys.filter {
                it != DATABASE && oldFiles[it]?.getString("sha256") != newFiles.getValue(it).getString("sha256")
            }
            val deleted = oldFiles.keys - newFiles.keys
            // Parsing current's text yields a copy, so these puts leave current unchanged.
            val delta = JSONObject(current.toString()).put("format", 2).put("baseName", baseName)
                .put("baseSha256", BackupArchive.sha(base)).put("pageSize", header.pageSize)
                .put("totalPages", header.pages).put("changedPages", JSONArray(changed))
                .put("resultSha256", BackupArchive.sha(database)).put("deleted", JSONArray(deleted))
                .put("changedFiles", JSONArray(changedFiles))
            ZipOutputStream(zip.outputStream().buffered()).use { output ->
                output.packEntry("database.pages", pages)
                changedFiles.forEach { path -> output.packEntry(path, File(content, path)) }
                // The manifest entry is written last, after the page file and changed files.
                output.putNextEntry(ZipEntry(MANIFEST))
                output.write(delta.toString().toByteArray())
                output.closeEntry()
            }
        } finally {
            pages.delete()
        }
    }

    private fun ZipOutputStream.packEntry(entryName: String, file: File) {
        putNextEntry(ZipEntry(entryName))
        file.inputStream().use { it.copyTo(this) }
        closeEntry()
    }

    /**
     * Returns file unchanged when it is not encrypted; otherwise decrypts it into workspace under
     * name and returns that copy.
     */
    private fun verifyPlain(
        workspace: File,
        stored: String?,
        supplied: String?,
        file: File,
        name: String
    ): File = if (BackupEncryption.isEncrypted(file)) {
        File(workspace, name).also { BackupEncryption.decrypt(file, it, stored, supplied) }
    } else file

    fun verify(
        source: File,
        verified: File,
        workspace: File,
        expectedVersion: Int,
        stored: String?,
        supplied: String?,
        fetchBase: ((String, File) -> Unit)? = null,
        expectedName: String? = null
    ) {
        try {
            val plain = verifyPlain(
                workspace, stored, supplied, source, "selected.zip"
            )
            val meta = manifest(plain)
            // Format 1 is a full archive and needs no base.
            if (meta.getInt("format") == 1) {
                // A selected name must belong to a full backup.
                expectedName?.let { require(BackupNames.metadata(it)?.full == true) }
                BackupArchive.verify(plain, verified, expectedVersion)
                return
            }
            // Only formats 1 and 2 are accepted.
            require(meta.getInt("format") == 2)
            val baseName = meta.getString("baseName")
            // The named base must parse as a full backup and carry the full-backup prefix.
            val baseMetadata = BackupNames.metadata(baseName)
            require(baseMetadata?.full == true)
            require(baseName.startsWith("garvimex-full-"))
            if (expectedName != null) {
                // The selected incremental must name the same base.
                val selected = BackupNames.metadata(expectedName)
                require(selected?.baseName == baseName)
            }
            val baseCopy = File(workspace, "base.download")
            // Every fetch problem, including a null fetchBase, is logged and reported as
            // MISSING_BASE.
            try {
                if (fetchBase == null) throw BackupFailure(MISSING_BASE)
                fetchBase(baseName, baseCopy)
            } catch (error: Exception) {
                Log.w("GarvimexBackup", "取基准失败: ${error.javaClass.simpleName}: ${error.message}")
                throw BackupFailure(MISSING_BASE)
            }
            val baseArchive = verifyPlain(
                workspace, stored, supplied, baseCopy, "base.zip"
            )
            val baseDirectory = File(workspace, "base")
            // Failures while verifying the base also become MISSING_BASE, so a base whose database
            // hash differs reads as a missing base.
            try {
                BackupArchive.verify(baseArchive, baseDirectory, expectedVersion)
                val baseDatabaseSha = BackupArchive.sha(File(baseDirectory, DATABASE))
                if (baseDatabaseSha != meta.getString("baseSha256")) {
                    Log.w("GarvimexBackup", "基准数据库校验码不符: ${baseDatabaseSha.take(12)} ≠ ${meta.getString("baseSha256").take(12)}")
                }
                // Deltas are interpreted relative to this exact database image.
                // A changed baseline must block the chain, not silently corrupt data.
                require(baseDatabaseSha == meta.getString("baseSha256"))
            } catch (error: Exception) {
                Log.w("GarvimexBackup", "基准校验失败: ${error.javaClass.simpleName}: ${error.message}")
                throw BackupFailure(MISSING_BASE)
            }
            val delta = File(workspace, "delta")
            BackupArchive.extract(plain, delta, true)
            val baseFiles = files(JSONObject(File(baseDirectory, MANIFEST).readText()))
            val deltaFiles = files(meta)
            val paths = verifyPaths(meta, "changedFiles")
            val deleted = verifyPaths(meta, "deleted")
            // The declared deleted and changed lists must equal what the two manifests imply,
            // derived the same way pack derives them.
            require(deleted == baseFiles.keys - deltaFiles.keys)
            require(paths == (deltaFiles.keys - setOf(DATABASE))
                .filter { baseFiles[it]?.getString("sha256") != deltaFiles.getValue(it).getString("sha256") }.toSet())
            // The delta must hold exactly the changed files, its manifest and the page file.
            require(delta.walkTopDown().filter { it.isFile }
                .map { it.relativeTo(delta).invariantSeparatorsPath }.toSet() == paths + setOf(MANIFEST, "database.pages"))
            // The verified base directory becomes the output tree, which the restore then edits in
            // place.
            require(baseDirectory.renameTo(verified))
            // Pages are applied into a separate restored.db, which then overwrites the database in
            // verified.
            DatabasePages.apply(
                File(verified, DATABASE),
                File(delta, "database.pages"),
                File(workspace, "restored.db"),
                meta
            )
            File(workspace, "restored.db").copyTo(File(verified, DATABASE), true)
            // Each deleted path must exist and be removed, or the restore fails.
            deleted.forEach { require(File(verified, it).delete()) }
            paths.forEach { path ->
                val target = File(verified, path)
                // Creates parent directories for files that are new in this delta.
                target.parentFile!!.mkdirs()
                File(delta, path).copyTo(target, overwrite = true)
            }
            // The merged tree gets a format 1 manifest so it checks as a full backup.
            meta.put("format", 1)
            File(verified, MANIFEST).writeText(meta.toString())
            BackupArchive.verifyContent(verified, expectedVersion)
        } catch (error: Exception) {
            // No partly built tree is left behind; errors other than BackupFailure become one
            // generic BackupFailure.
            verified.deleteRecursively()
            throw error as? BackupFailure ?: BackupFailure("备份校验失败，未恢复数据")
        }
    }

    /**
     * Rejects duplicates, paths BackupArchive does not allow, and the database path, which travels
     * only as pages.
     */
    private fun verifyPaths(meta: JSONObject, key: String): Set<String> {
        val array = meta.getJSONArray(key)
        val paths = (0 until array.length()).map(array::getString)
        require(paths.distinct().size == paths.size)
        paths.forEach { require(BackupArchive.allowed(it) && it != DATABASE) }
        return paths.toSet()
    }
}
