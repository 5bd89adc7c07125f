/*
 * Takes a private pre-update copy of the app database and shared preferences, then optionally
 * starts backups to a local folder and to the cloud through the backup repository. run calls
 * snapshot first and rethrows its failure, so optional backups start only once a private copy
 * exists. Each configured destination then runs as its own async job under one three-minute limit.
 * snapshot builds files in a staging folder and renames it into the root under a zero-padded
 * numeric name. optional starts the repository's backup, then watches its WorkManager unique work
 * to decide whether it succeeded.
 */
package app.garvimex.update

import android.content.Context
import android.util.Xml
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.garvimex.backup.BackupArchive
import app.garvimex.backup.BackupRepository
import app.garvimex.data.CaptureDatabase
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

class PreUpdateBackup(
    private val context: Context,
    private val database: CaptureDatabase,
    private val backup: BackupRepository,
    private val log: (String) -> Unit,
) {
    /**
     * Progress is reported as a message and a fraction. A snapshot failure reaches the caller,
     * while failures at an optional destination are only counted, logged and shown in progress
     * messages.
     */
    suspend fun run(progress: (String, Float) -> Unit = { _, _ -> }) {
        val startedAt = System.nanoTime()
        progress("正在保存本机数据", .05f)
        try {
            snapshot()
            log("backup_private ms=${elapsed(startedAt)} result=ok")
        } catch (error: Exception) {
            log("backup_private ms=${elapsed(startedAt)} failure=${reason(error)}")
            throw error
        }
        // The local destination needs a chosen folder, and the cloud destination needs both an
        // account and a stored password. With neither, progress goes straight to 1 and the method
        // returns.
        val local = backup.local.value.folder != null
        val cloud = backup.state.value.account != null && backup.state.value.hasPassword
        val total = listOf(local, cloud).count { it }
        if (total == 0) {
            progress("备份完成", 1f)
            return
        }
        // Both async jobs update these counters and read them to pick their message, so they are
        // atomic.
        val completed = AtomicInteger(0)
        val failed = AtomicInteger(0)
        progress("正在备份到${listOfNotNull(if (local) "本机文件夹" else null, if (cloud) "坚果云" else null).joinToString("和")}（最多 3 分钟）", .3f)
        // The limit is 180,000 ms. On expiry the jobs are cancelled and finished becomes null, so
        // only a timeout line is logged and nothing is thrown.
        val finished = withTimeoutOrNull(3L * 60L * 1_000L) {
            coroutineScope {
                val jobs = buildList {
                    if (local) add(async {
                        // CancellationException is rethrown so a timeout is not counted as a
                        // failure, while any other exception marks this destination failed. The
                        // fraction is .3 + .7 * done / total: with two destinations the first to
                        // finish reports 0.65 and the second 1.0, and with one destination it
                        // reports 1.0.
                        val ok = try { optional(local = true); true } catch (error: CancellationException) { throw error } catch (error: Exception) { false }
                        if (!ok) failed.incrementAndGet()
                        completed.incrementAndGet().also { done ->
                            progress(if (!ok) "本机文件夹备份失败" else if (done < total) "本机文件夹已备份，还在备份另一处" else if (failed.get() > 0) "本机文件夹已备份，另一处备份失败" else "备份完成", .3f + .7f * done / total)
                        }
                        Unit
                    })
                    // This mirrors the local job; only the destination named in its messages
                    // differs.
                    if (cloud) add(async {
                        val ok = try { optional(local = false); true } catch (error: CancellationException) { throw error } catch (error: Exception) { false }
                        if (!ok) failed.incrementAndGet()
                        completed.incrementAndGet().also { done ->
                            progress(if (!ok) "坚果云备份失败" else if (done < total) "坚果云已备份，还在备份另一处" else if (failed.get() > 0) "坚果云已备份，另一处备份失败" else "备份完成", .3f + .7f * done / total)
                        }
                        Unit
                    })
                }
                jobs.awaitAll()
            }
            true
        }
        if (finished == null) log("backup_optional ms=${elapsed(startedAt)} failure=timeout")
    }

    internal fun snapshot() {
        val staging = File(context.filesDir, "pre-update-staging")
        val root = File(context.filesDir, "pre-update")
        val previous = File(context.filesDir, "pre-update-previous")
        val legacy = File(context.filesDir, "pre-update-legacy")
        // A root that directly contains databases is in the flat layout, so it is moved to legacy.
        // The check fails if a legacy folder already exists or the rename fails.
        if (File(root, "databases").exists()) {
            check(!legacy.exists() && root.renameTo(legacy))
        }
        if (!root.isDirectory) check(root.mkdirs())
        // Older snapshot folders become timestamped entries under the root.
        listOf(previous, legacy).filter(File::exists).forEach { oldRoot ->
            val newest = root.listFiles().orEmpty().maxOfOrNull { it.name.toLongOrNull() ?: 0L } ?: 0L
            // Names are padded to 19 digits so sorting by name matches sorting by number, and max
            // keeps them increasing. For example, newest 5 and lastModified 3 give
            // 0000000000000000006. Non-numeric names count as 0.
            val name = String.format("%019d", max(oldRoot.lastModified(), newest + 1L))
            check(oldRoot.renameTo(File(root, name)))
        }
        // The staging folder is emptied and recreated on every run.
        check(staging.deleteRecursively() && staging.mkdirs())
        try {
            // A FULL checkpoint moves the WAL contents into the main database. A nonzero first
            // column means the checkpoint was blocked, and the snapshot aborts with
            // checkpoint_busy.
            database.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(FULL)").use { cursor ->
                check(cursor.moveToFirst() && cursor.getInt(0) == 0) { "checkpoint_busy" }
            }
            val copy = File(staging, "databases/capture.db")
            check(copy.parentFile!!.mkdirs())
            BackupArchive.snapshot(database, copy)
            // An empty database copy counts as a failure.
            check(copy.length() > 0L)
            val preferences = File(context.applicationInfo.dataDir, "shared_prefs")
            val snapshots = File(staging, "shared_prefs")
            check(snapshots.mkdirs())
            // Both .xml and .xml.bak files map to one preference name, and distinct stops that
            // name being written twice. Values are read back through SharedPreferences rather than
            // copied as raw files.
            if (preferences.exists()) checkNotNull(preferences.listFiles())
                .filter { it.name.endsWith(".xml") || it.name.endsWith(".xml.bak") }
                .map { it.name.removeSuffix(".bak").removeSuffix(".xml") }
                .distinct()
                .forEach { name ->
                    writePreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE).all, File(snapshots, "$name.xml"))
                }
            File(staging, "snapshot.txt").writeText(
                "煜办更新前备份\nat=${System.currentTimeMillis()}\ndatabaseVersion=31\n",
            )
            // Only directories count here, and they use the same padded naming and max rule as the
            // folder moves above.
            val newest = root.listFiles().orEmpty().filter(File::isDirectory).maxOfOrNull { it.name.toLongOrNull() ?: 0L } ?: 0L
            val published = File(root, String.format("%019d", max(System.currentTimeMillis(), newest + 1L)))
            // The folder gets its numeric name under the root only after every file has been
            // written.
            check(staging.renameTo(published)) { "snapshot_publish_failed" }
            // Only the three newest snapshots are kept.
            root.listFiles().orEmpty().filter(File::isDirectory)
                .sortedByDescending { it.name }
                .drop(3)
                .forEach { obsolete -> check(obsolete.deleteRecursively()) }
        } catch (error: Throwable) {
            // Any Throwable removes the staging folder before it is rethrown. Published snapshots
            // and old roots that were already moved stay where they are.
            staging.deleteRecursively()
            throw error
        }
        staging.deleteRecursively()
    }

    /**
     * The method returns normally only when a new backup is confirmed, and throws in every other
     * case.
     */
    private suspend fun optional(local: Boolean) {
        val startedAt = System.nanoTime()
        try {
            val work = WorkManager.getInstance(context)
            val name = if (local) "backup-local-now" else "backup-now"
            // Work entries recorded before enqueueing are filtered later: old finished entries are
            // ignored, while old entries still active are accepted.
            val before = work.getWorkInfosForUniqueWorkFlow(name).first()
            val oldIds = before.map { it.id }.toSet()
            val oldActiveIds = before.filterNot { it.state.isFinished }.map { it.id }.toSet()
            val previous = if (local) backup.local.value.lastAt else backup.state.value.lastBackupAt
            if (local) backup.backupLocalNow() else backup.backupNow()
            // The wait has no timeout of its own and is bounded only by run's limit. It ends when
            // a relevant entry has finished, or is enqueued again after at least one attempt,
            // which can never count as success.
            val current = work.getWorkInfosForUniqueWorkFlow(name).first { infos ->
                infos.any { info ->
                    if (oldIds.contains(info.id) && !oldActiveIds.contains(info.id)) return@any false
                    info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)
                }
            }
            val info = current.first { !(oldIds.contains(it.id) && !oldActiveIds.contains(it.id)) }
            val lastError = if (local) backup.local.value.lastError else backup.state.value.lastError
            val lastAt = if (local) backup.local.value.lastAt else backup.state.value.lastBackupAt
            // Success also needs the repository's last-backup time to be set and to differ from
            // its value before enqueueing, so a SUCCEEDED state without a new timestamp is
            // rejected.
            val succeeded = info.state == WorkInfo.State.SUCCEEDED && lastError == null && lastAt != null && lastAt != previous
            log("backup_optional local=$local ms=${elapsed(startedAt)} result=${if (succeeded) "ok" else "failed"}")
            // This throw makes run count the destination as failed.
            check(succeeded) { "backup_unsuccessful" }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            log("backup_optional local=$local ms=${elapsed(startedAt)} failure=${reason(error)}")
            throw error
        }
    }

    /**
     * Writes the values in the SharedPreferences XML layout: strings as element text, sets as
     * nested string elements, and other types as a value attribute. Any other value type stops
     * with unsupported_preference.
     */
    private fun writePreferences(values: Map<String, Any?>, target: File) {
        target.outputStream().use { output ->
            Xml.newSerializer().run {
                setOutput(output, "UTF-8")
                startDocument("UTF-8", true)
                startTag(null, "map")
                values.forEach { (key, value) ->
                    val name = when (value) {
                        is Boolean -> "boolean"
                        is Int -> "int"
                        is Long -> "long"
                        is Float -> "float"
                        is String -> "string"
                        is Set<*> -> "set"
                        else -> error("unsupported_preference")
                    }
                    startTag(null, name).attribute(null, "name", key)
                    if (value is String) text(value) else if (value is Set<*>) value.forEach { item -> startTag(null, "string").text(item as String).endTag(null, "string") } else attribute(null, "value", value.toString())
                    endTag(null, name)
                }
                endTag(null, "map")
                endDocument()
                flush()
            }
            // The file descriptor is synced so the bytes reach storage before staging is renamed
            // into place.
            output.fd.sync()
        }
    }
}
