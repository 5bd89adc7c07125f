/*
 * Downloads the search model files on the IO dispatcher and then queues embedding work.
 * Cancellation is rethrown so the worker stops. Any other failure makes WorkManager retry the
 * whole job.
 */
package app.garvimex.search

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchModelWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        try {
            SearchModels.download(applicationContext)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Returning here means embedding is queued only after a successful download.
            return@withContext Result.retry()
        }
        try {
            // A scheduling failure also retries, which runs the download again first.
            EmbeddingScheduler.enqueue(applicationContext)
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
