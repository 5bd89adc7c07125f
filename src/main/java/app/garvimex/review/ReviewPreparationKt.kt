@file:JvmName("ReviewPreparationKt")

package app.garvimex.review

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import app.garvimex.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * Runs [block] after trying to promote the worker to the foreground.
 * Whether the promotion succeeded is passed on as [PreparationAllowed].
 */
suspend fun <T> CoroutineWorker.withReviewForeground(
    block: suspend () -> T,
): T {
    val foreground =
        try {
            setForeground(reviewForegroundInfo())
            true
        } catch (error: CancellationException) {
            // Rethrown so a cancelled worker is not mistaken for a refused foreground promotion.
            throw error
        } catch (error: Exception) {
            // Any other failure still runs block; it only sees PreparationAllowed set to false.
            false
        }
    return withContext(PreparationAllowed(foreground)) {
        block()
    }
}

/**
 * Foreground notification for review preparation; the id is derived from
 * the worker id.
 */
fun CoroutineWorker.reviewForegroundInfo(): ForegroundInfo {
    val nm = applicationContext.getSystemService(NotificationManager::class.java)
    // Creating a channel with an existing id does not duplicate it, so this runs on every call.
    nm.createNotificationChannel(
        NotificationChannel(
            "review-preparation",
            "回顾与整理",
            NotificationManager.IMPORTANCE_LOW,
        ),
    )
    val notification = NotificationCompat
        .Builder(applicationContext, "review-preparation")
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle("煜办正在生成回顾")
        .setOngoing(true)
        .build()
    // Masking to 16 bits keeps the id between 5300 and 70835 (5300 + 65535), never negative;
    // distinct workers can still collide.
    return ForegroundInfo(
        5300 + (id.hashCode() and 0xffff),
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
    )
}
