/*
 * Runs an hourly WorkManager job that, while the transcription runner holds audio idle, has the
 * voiceprint repository clean up audio and then deletes files under import-segments older than 72
 * hours that the transcribe database no longer references. Calling schedule enqueues it under a
 * unique name.
 */
package app.garvimex.transcribe

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.garvimex.GarvimexApp
import java.util.concurrent.TimeUnit

/** Removes stale imported audio segments once transcription audio is idle. */
class ImportAudioCleanupWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as GarvimexApp
        app.transcribeRunner.withIdleAudio {
            app.voiceprintRepository.cleanupAudio()
            // A missing or unreadable directory yields null, which ends the block early with
            // nothing deleted and the job still succeeding.
            val files = applicationContext.filesDir.resolve("import-segments").listFiles() ?: return@withIdleAudio
            files.filter { System.currentTimeMillis() - it.lastModified() >= MAX_AGE_MS }.forEach { job ->
                val referenced = app.database.transcribe().hasImportPath(job.path, job.path)
                if (!referenced) job.delete()
            }
        }
        return Result.success()
    }

    companion object {
        /**
         * 72 × 60 × 60 × 1,000 = 259,200,000 ms.
         */
        private const val MAX_AGE_MS = 72 * 60 * 60 * 1_000L

        fun schedule(context: Context) {
            // KEEP leaves an already enqueued request untouched, so repeated calls don't restart
            // the hourly period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "import-audio-cleanup",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(ImportAudioCleanupWork::class.java, 1L, TimeUnit.HOURS).build(),
            )
        }
    }
}
