package app.garvimex.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph

/** Runs a backup inside WorkManager, either locally or remotely. */
class BackupWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Throws ClassCastException unless the graph holds an AndroidBackupRepository.
        val backup = AppGraph.backup as AndroidBackupRepository
        // Missing input keys read as false, giving a remote, non-periodic run.
        val periodic = inputData.getBoolean("periodic", false)
        val ok = if (inputData.getBoolean("local", false)) {
            backup.runLocalBackup(periodic)
        } else {
            backup.runBackup(periodic)
        }
        // A true result from the run asks WorkManager to retry the work.
        return if (ok) Result.retry() else Result.success()
    }
}
