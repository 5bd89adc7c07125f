/*
 * Performs one backup run under the shared backup lock. It creates a fresh cache staging folder,
 * ensures the remote directory exists, syncs history volumes through that folder, saves the
 * summary to preferences and clears local snapshots, and periodic runs also sync the diary. Any
 * failure is recorded on the repository, and on every exit the staging folder is deleted and
 * refresh(false) is called.
 */
package app.garvimex.backup

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

/** Returns whether a failed run should be retried. */
suspend fun CoroutineScope.runBackup(
    periodic: Boolean,
    repository: AndroidBackupRepository,
): Boolean {
    return AndroidBackupRepository.gate.withLock action@{
        // A disabled periodic run is skipped and reports that no retry is needed.
        if (periodic && !repository.state.value.enabled) return@action false
        repository.refresh(true)
        val staging = File(repository.context.cacheDir, "backup-${UUID.randomUUID()}")
        try {
            // Throws if the folder cannot be created; the random name keeps runs apart.
            check(staging.mkdirs())
            val client = repository.client()
            client.ensureDirectory()
            ensureActive()
            val summary = HistoryVolumes.sync(
                repository.context,
                repository.database,
                client.volumes(),
                staging,
                repository.backupPassphrase(),
                repository.state.value.keep,
            )
            // A failed synchronous commit, or a summary missing lastAt or lastUploadBytes, throws
            // and is handled as a backup failure.
            check(
                repository.prefs.edit()
                    .putLong("lastAt", summary.lastAt!!)
                    .putLong("lastBytes", summary.lastUploadBytes!!)
                    .putInt("count", summary.days)
                    .remove("error")
                    .commit(),
            )
            BackupRestore.clearSnapshots(repository.context)
            if (periodic) {
                repository.syncDiary(client)
            }
            false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val failure = error.backupError()
            repository.error(failure.human)
            failure.retryable
        } finally {
            staging.deleteRecursively()
            repository.refresh(false)
        }
    }
}
