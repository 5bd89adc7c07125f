/*
 * Runs as a background job that embeds pending documents with a local model and then merges
 * similar ideas. A kickOnly run only re-enqueues through EmbeddingScheduler. Other runs succeed
 * early when models are not ready and ask for a retry when power is not allowed. Otherwise each
 * pending document gets one saved embedding, and the job enqueues itself again if any remain.
 */
package app.garvimex.search

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.garvimex.GarvimexApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class EmbeddingWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        if (inputData.getBoolean("kickOnly", false)) {
            EmbeddingScheduler.enqueue(applicationContext)
            return@withContext Result.success()
        }
        if (!SearchModels.ready(applicationContext)) return@withContext Result.success()
        if (!EmbeddingScheduler.powerAllowed(applicationContext)) return@withContext Result.retry()
        val app = applicationContext as GarvimexApp
        val store = EmbeddingStore(app.database)
        try {
            LocalEmbedder(applicationContext).use { model ->
                for (document in store.pending(model.model)) {
                    coroutineContext.ensureActive()
                    // Power is rechecked before each document, so a long batch can stop part way
                    // through and ask for a retry.
                    if (!EmbeddingScheduler.powerAllowed(applicationContext)) return@use Result.retry()
                    store.save(document, model.model, model.embed(document.text))
                }
                IdeaMerger((applicationContext as GarvimexApp).database).merge(model.model)
                // Pending documents are queried again after the merge, and any left over trigger
                // another enqueue.
                if (store.pending(model.model).isNotEmpty()) EmbeddingScheduler.enqueue(applicationContext, true)
                Result.success()
            }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { Result.retry() }
    }
}
