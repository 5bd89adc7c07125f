/*
 * Queues WorkManager jobs for search embeddings: a one-time model job that needs network, a
 * periodic catch-up job every 15 minutes, and a unique embedding job. start queues all three, and
 * enqueue can chain further embedding runs. powerAllowed reads the last battery broadcast.
 */
package app.garvimex.search

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object EmbeddingScheduler {
    fun start(context: Context) {
        val manager = WorkManager.getInstance(context)
        // KEEP leaves an already queued or running model job in place, so repeated starts do not
        // duplicate it.
        manager.enqueueUniqueWork("search-model", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SearchModelWork>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
        manager.enqueueUniquePeriodicWork("search-embedding-catchup", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<EmbeddingWork>(15, TimeUnit.MINUTES).setInputData(workDataOf("kickOnly" to true)).build())
        enqueue(context)
    }

    fun enqueue(context: Context, continuation: Boolean = false) {
        WorkManager.getInstance(context).enqueueUniqueWork("search-embeddings",
            if (continuation) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<EmbeddingWork>().build())
    }

    // Allowed while charging/full, or when the battery is above 30%.
    fun powerAllowed(context: Context): Boolean {
        // A null receiver returns the sticky battery intent without registering; if there is none,
        // work is not allowed.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        val charging = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1) in setOf(
            BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL)
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A level of 31 on a scale of 100 gives .31 and passes; 30 of 100 fails unless the device
        // is charging.
        return charging || level >= 0 && scale > 0 && level.toDouble() / scale > .30
    }
}
