/*
 * Posts one notification through UpdateNotifications when voice input is enabled in the
 * "voice-input" preferences but VoiceInputService reports it is not connected. The check runs
 * once, ten seconds after scheduling.
 */
package app.garvimex.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.garvimex.capture.VoiceInputService
import java.util.concurrent.TimeUnit

/**
 * A follow-up after an update: an enabled voice input whose service hasn't connected
 * gets one notification.
 */
class VoiceInputAfterUpdateWork(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Mode 0 is MODE_PRIVATE. A missing flag reads as false, so no notification is sent.
        val enabled = applicationContext
            .getSharedPreferences("voice-input", 0)
            .getBoolean("enabled", false)
        if (enabled && !VoiceInputService.connected.value) {
            UpdateNotifications.voice(applicationContext)
        }
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            // KEEP leaves a pending request in place, so a repeat call during the delay neither
            // adds work nor restarts the ten seconds.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "voice-input-after-update",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<VoiceInputAfterUpdateWork>()
                        .setInitialDelay(10, TimeUnit.SECONDS)
                        .build(),
                )
        }
    }
}
