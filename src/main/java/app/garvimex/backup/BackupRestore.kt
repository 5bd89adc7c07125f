/*
 * Restores app data from a backup in two phases: verify and stage while the app runs, then apply
 * the staged copy over the data directory. restore downloads a named backup into the cache and
 * passes it to restoreFile. restoreFile either unpacks a day-volume bundle for restoreVolumes or
 * verifies an incremental backup into a candidate directory. Both paths snapshot the current data,
 * rename the candidate to the single pending directory, close the database and restart.
 * applyPending copies the pending contents under a RestoreJournal, rolls back and records an error
 * on failure, and treats the rename to a done marker as its commit point.
 */
package app.garvimex.backup

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.AtomicFile
import android.util.Xml
import app.garvimex.data.CaptureDatabase
import app.garvimex.voiceprint.SampleAudioStore
import java.io.File
import java.util.UUID
import org.xmlpull.v1.XmlPullParser

object BackupRestore {
    /**
     * Whether this directory exists is the only signal that a staged restore is waiting, so at
     * most one restore can be pending at a time.
     */
    private fun pending(context: Context) = File(context.noBackupFilesDir, "backup-restore")

    fun restore(
        context: Context,
        client: WebDavClient,
        name: String,
        database: CaptureDatabase,
        storedPassphrase: String? = null,
        suppliedPassphrase: String? = null,
        closeDatabase: () -> Unit,
        restartProcess: () -> Unit,
    ) {
        // A null metadata result rejects the name before anything is downloaded.
        client.metadata(name) ?: throw BackupFailure("备份文件名无效")
        // A random file name keeps downloads apart, and the finally block deletes the file whether
        // the restore succeeds or throws.
        val source = File(context.cacheDir, "garvimex-restore-${UUID.randomUUID()}.download")
        try {
            client.download(name, source)
            // client::download is passed as fetchBase so the incremental check can fetch any other
            // backups it needs, and name is passed as expectedName.
            restoreFile(context, source, database, storedPassphrase, suppliedPassphrase, closeDatabase, restartProcess, client::download, name)
        } finally {
            source.delete()
        }
    }

    fun restoreFile(
        context: Context,
        source: File,
        database: CaptureDatabase,
        storedPassphrase: String? = null,
        suppliedPassphrase: String? = null,
        closeDatabase: () -> Unit,
        restartProcess: () -> Unit,
        fetchBase: ((String, File) -> Unit)? = null,
        expectedName: String? = null,
    ) {
        // A bundle is unpacked into its own throwaway directory and restored as a directory volume
        // store, then the method returns so the incremental checks below never see it.
        if (DayVolumes.isBundle(source)) {
            val bundleDir = File(context.cacheDir, "garvimex-bundle-${UUID.randomUUID()}")
            try {
                DayVolumes.unzip(source, bundleDir, ::volumePath)
                restoreVolumes(context, DirectoryVolumeStore(bundleDir), database, storedPassphrase, suppliedPassphrase, closeDatabase, restartProcess)
            } finally {
                bundleDir.deleteRecursively()
            }
            return
        }
        // stage() can only rename into an empty slot, so a second restore is refused before any
        // work is done.
        if (pending(context).exists()) throw BackupFailure("已有待恢复数据，请重启 App")
        val id = UUID.randomUUID()
        val stagingCache = File(context.cacheDir, "garvimex-restore-$id").also { check(it.mkdirs()) }
        // The candidate sits in the same parent directory as the pending directory, which lets
        // stage() move it with a plain rename.
        val candidate = File(context.noBackupFilesDir, "garvimex-restore-$id")
        try {
            // The current database's schema version is passed along so verify can judge the backup
            // against it.
            IncrementalBackup.verify(source, candidate, stagingCache, database.openHelper.writableDatabase.version, storedPassphrase, suppliedPassphrase, fetchBase, expectedName)
            try {
                // Any exception while opening or checkpointing the restored copy becomes one
                // BackupFailure, and nothing is staged.
                val restoredDb = CaptureDatabase.open(context, File(candidate, "databases/capture.db").absolutePath)
                try {
                    // Fold the WAL back into the main file so only capture.db has to be staged.
                    val checksum = restoredDb.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)")
                    // The first column of the wal_checkpoint result is SQLite's busy flag, and 0
                    // means the checkpoint was not blocked.
                    checksum.use { check(it.moveToFirst() && it.getInt(0) == 0) }
                } finally {
                    restoredDb.close()
                }
                // Once the checkpoint has folded the WAL back in, these leftover sidecars would
                // only be stale extras in the staged copy.
                listOf("-wal", "-shm", "-journal").forEach { File(File(candidate, "databases/capture.db").path + it).delete() }
            } catch (_: Exception) {
                throw BackupFailure("备份数据库迁移或校验失败，未恢复数据")
            }
            // The snapshot is taken before staging, so a snapshot failure leaves nothing pending
            // and the live data untouched.
            snapshot(context, database)
            stage(context, candidate)
            closeDatabase()
            restartProcess()
        } finally {
            stagingCache.deleteRecursively()
            // After a successful stage the candidate has been renamed away, so this only removes a
            // partial copy left by a failed verify.
            candidate.deleteRecursively()
        }
    }

    fun restoreVolumes(
        context: Context,
        store: VolumeStore,
        database: CaptureDatabase,
        stored: String?,
        supplied: String?,
        closeDatabase: () -> Unit,
        restartProcess: () -> Unit,
        checkpoint: String? = null,
    ) {
        if (pending(context).exists()) throw BackupFailure("已有待恢复数据，请重启 App")
        val id = UUID.randomUUID()
        val stagingCache = File(context.cacheDir, "garvimex-restore-$id").also { check(it.mkdirs()) }
        val candidate = File(context.noBackupFilesDir, "garvimex-restore-$id")
        try {
            // A null checkpoint restores the newest history entry, and any other value picks that
            // exact entry.
            val source = if (checkpoint == null) HistoryVolumes.latest(store, stagingCache) else HistoryVolumes.selected(store, checkpoint, stagingCache)
            DayVolumes.restore(context, source, stagingCache, candidate, stored, supplied)
            snapshot(context, database)
            stage(context, candidate)
            closeDatabase(); restartProcess()
        } finally {
            stagingCache.deleteRecursively(); candidate.deleteRecursively()
        }
    }

    private fun snapshot(context: Context, database: CaptureDatabase) {
        // Each restore adds one zip to before-restore, and clearSnapshots removes them all at
        // once.
        val root = File(context.noBackupFilesDir, "before-restore").also { check(it.isDirectory || it.mkdirs()) }
        val id = UUID.randomUUID()
        val staging = File(root, ".$id-content").also { check(it.mkdirs()) }
        val temporary = File(root, ".$id.part")
        // The export is written to a dot-prefixed .part file and renamed afterwards, so a finished
        // id.zip only appears when the export completed.
        try { DayVolumes.export(context, database, staging, temporary, null); check(temporary.renameTo(File(root, "$id.zip"))) }
        finally { staging.deleteRecursively(); temporary.delete() }
    }

    fun clearSnapshots(context: Context) {
        File(context.noBackupFilesDir, "before-restore").deleteRecursively()
    }

    fun stage(context: Context, verified: File) {
        val target = pending(context)
        if (target.exists()) error("已有待恢复数据")
        check(verified.renameTo(target))
    }

    /**
     * Decides whether to finish, roll back or ignore a staged restore, based on the pending
     * directory, the done marker and whether the journal is ready.
     */
    fun applyPending(context: Context, beforeWrite: (String) -> Unit = {}) {
        val source = pending(context)
        val done = File(context.noBackupFilesDir, "backup-restore-done")
        val journal = RestoreJournal(context)
        if (!source.exists()) {
            // A done marker without a pending directory means the last apply committed but was not
            // cleaned up, so only cleanup remains.
            if (done.exists()) { journal.clear(); done.deleteRecursively(); return }
            // A ready journal with nothing pending is an interrupted apply with no source left, so
            // the original files are put back.
            if (journal.ready) { journal.rollback(); journal.clear() }
            return
        }
        // A ready journal while the source still exists means an earlier apply started and never
        // committed, so it is undone and the source is marked failed instead of being retried.
        if (journal.ready) { journal.rollback(); markFailed(context, source); journal.clear(); return }
        try {
            journal.prepare()
            applyContents(context, source, beforeWrite)
            // deleteRecursively also returns true when done is absent. The rename is the commit
            // point: a crash after it reaches the cleanup branch above, not a rollback.
            check(done.deleteRecursively()); check(source.renameTo(done))
        } catch (_: Exception) {
            journal.rollback(); markFailed(context, source); journal.clear(); return
        }
        journal.clear()
        done.deleteRecursively()
    }

    private fun markFailed(context: Context, source: File) {
        val failure = File(context.noBackupFilesDir, "backup-restore-failed")
        // The source is only moved aside once any older failed directory has been removed. The
        // error text is committed synchronously under the key "error".
        if (failure.deleteRecursively()) source.renameTo(failure)
        context.getSharedPreferences("backup", Context.MODE_PRIVATE).edit()
            .putString("error", "恢复未完成，已保留原来的数据；请检查存储空间后重新恢复").commit()
    }

    private fun applyContents(context: Context, source: File, beforeWrite: (String) -> Unit) {
        val dataDir = File(context.applicationInfo.dataDir)
        val database = File(dataDir, "databases/capture.db")
        // The old WAL and journal are deleted so they cannot be applied onto the restored
        // capture.db.
        listOf("-wal", "-shm", "-journal").forEach {
            val sidecar = File("${database.path}$it")
            check(!sidecar.exists() || sidecar.delete())
        }
        SampleAudioStore.afterRestore(context)

        // These directories are wiped first, so files missing from the backup do not survive the
        // restore. deleteRecursively also succeeds when a directory is already absent.
        check(File(dataDir, "databases/capture.db.voiceprint-features/").deleteRecursively())
        check(File(dataDir, "files/prompts/").deleteRecursively())
        check(File(dataDir, "files/skills/").deleteRecursively())
        // A day-volumes file marks a volume backup, whose settings are applied separately from the
        // file copy below.
        val volumes = File(source, "day-volumes").isFile
        if (volumes) {
            BackupSettings.apply(context, source)
        }
        source.walkTopDown().filter(File::isFile).forEach { file ->
            val restored = file.relativeTo(source).invariantSeparatorsPath
            if (restored == "manifest.json") return@forEach
            // Day-volume backups carry their settings separately; they were applied above.
            if (volumes && restored in setOf("day-volumes", "settings.json", "secrets.json")) return@forEach
            // A disallowed path throws here, and applyPending's catch then rolls back everything
            // written so far.
            require(BackupArchive.allowed(restored))
            // beforeWrite is called with the relative path before each file is written, including
            // preference files.
            beforeWrite(restored)
            if (restored.startsWith("shared_prefs/")) {
                restorePreferences(context, file)
                return@forEach
            }
            val output = File(dataDir, restored)
            output.parentFile!!.mkdirs()
            // AtomicFile writes to a separate file and swaps it in on finishWrite, while failWrite
            // discards it and leaves the previous file in place.
            val atomic = AtomicFile(output)
            val stream = atomic.startWrite()
            try {
                file.inputStream().use { it.copyTo(stream) }
                atomic.finishWrite(stream)
            } catch (error: Exception) {
                atomic.failWrite(stream)
                throw error
            }
        }
        // Both preference files are cleared only after every file has been copied.
        check(context.getSharedPreferences("push-retries", Context.MODE_PRIVATE).edit().clear().commit())
        check(context.getSharedPreferences("digest-state", Context.MODE_PRIVATE).edit().clear().commit())
    }

    /**
     * Reads a SharedPreferences XML file into the preferences named by its base name. When
     * merging, encryptedKey and customEncryptedKey keep their local values, while replace clears
     * the file first and copies every key.
     */
    internal fun restorePreferences(context: Context, source: File, replace: Boolean = false) {
        val parser = Xml.newPullParser()
        val edit = context.getSharedPreferences(source.nameWithoutExtension, Context.MODE_PRIVATE).edit()
        if (replace) edit.clear()
        source.inputStream().use { input ->
            parser.setInput(input, "UTF-8")
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Tags without a name attribute, such as the root map, are skipped.
                val key = parser.getAttributeValue(null, "name") ?: continue
                if (!replace && key in setOf("encryptedKey", "customEncryptedKey")) continue
                val value = parser.getAttributeValue(null, "value")
                // A string takes its value from the element text, and other types take it from the
                // value attribute. For example, <int name="n" value="3"/> becomes putInt("n", 3),
                // and unknown tags are ignored.
                when (parser.name) {
                    "string" -> edit.putString(key, parser.nextText())
                    "int" -> edit.putInt(key, value!!.toInt())
                    "boolean" -> edit.putBoolean(key, value!!.toBooleanStrict())
                    "long" -> edit.putLong(key, value!!.toLong())
                    "float" -> edit.putFloat(key, value!!.toFloat())
                    "set" -> {
                        val values = linkedSetOf<String>()
                        // This collects every string child until the matching closing set tag, and
                        // linkedSetOf keeps the file's order.
                        while (parser.next() != XmlPullParser.END_TAG || parser.name != "set") {
                            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "string") {
                                values += parser.nextText()
                            }
                        }
                        edit.putStringSet(key, values)
                    }
                }
            }
        }
        // commit() is synchronous, so a failed write throws here instead of being lost.
        check(edit.commit())
    }

    fun restart(context: Context) {
        // Schedules the launcher activity 1.5 seconds ahead, then kills the current process.
        // FLAG_CANCEL_CURRENT replaces any earlier alarm that used request code 1010.
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        val pending = PendingIntent.getActivity(context, 1010, Intent.makeRestartActivityTask(launch.component), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        context.getSystemService(AlarmManager::class.java).set(AlarmManager.RTC, System.currentTimeMillis() + 1500, pending)
        Process.killProcess(Process.myPid())
    }

}
