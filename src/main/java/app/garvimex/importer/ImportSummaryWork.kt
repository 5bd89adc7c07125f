/*
 * Runs the import engine as a WorkManager job on the IO dispatcher, shown as a low-importance
 * foreground notification. getForegroundInfo supplies that notification, and doWork tries to
 * promote itself with it before running the engine. Success returns success, and any
 * non-cancellation failure asks WorkManager to retry later.
 */
package app.garvimex.importer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import app.garvimex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class ImportSummaryWork(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // The channel must exist before the notification that uses it is built; creating an
        // existing channel again does not duplicate it.
        applicationContext.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("import", "导入录音", NotificationManager.IMPORTANCE_LOW))
        return ForegroundInfo(
            3077,
            NotificationCompat.Builder(applicationContext, "import")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("正在整理导入录音")
                .setOngoing(true)
                .build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Running in the foreground is best effort; the import goes on without it
            try {
                // If the foreground request fails, the import still runs.
                setForeground(getForegroundInfo())
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a stopped job ends instead of being swallowed.
                throw error
            } catch (_: Exception) {
            }
            (AppGraph.importKinds as AndroidImportKinds).engine.run()
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failure inside the engine, including a failed cast of importKinds, leads to a
            // later retry rather than permanent failure.
            Result.retry()
        }
    }
}
