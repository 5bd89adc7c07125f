/*
 * Queues skill work with WorkManager under two unique names, and each job needs a network
 * connection. afterDigest queues a digest-triggered run that carries a manual flag, and schedule
 * keeps one delayed daily job set to the given due time.
 */
package app.garvimex.skills

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class SkillScheduler(private val context: Context) {
  fun afterDigest(manual: Boolean = false) {
    WorkManager.getInstance(context).enqueueUniqueWork(AFTER_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, OneTimeWorkRequest.Builder(SkillAfterDigestWork::class.java).setInputData(Data.Builder().put(MANUAL, manual).build()).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
  }

  /**
   * The first schedule call on an instance keeps any queued job, and later calls replace it. Calls
   * from a running worker append instead, because REPLACE would cancel that worker.
   */
  private var initial = true
  fun schedule(next: Long?, runningWorker: Boolean = false) {
    val work = WorkManager.getInstance(context)
    val policy = if (runningWorker) ExistingWorkPolicy.APPEND_OR_REPLACE else if (initial) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.REPLACE
    initial = false
    // A null due time cancels the job, except from inside the worker, which would cancel itself.
    if (next == null) {
      if (!runningWorker) work.cancelUniqueWork(NAME)
      return
    }
    work.enqueueUniqueWork(
      NAME,
      policy,
      OneTimeWorkRequest.Builder(SkillWork::class.java)
        .setInitialDelay((next - System.currentTimeMillis()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build(),
    )
  }

  companion object { const val AFTER_NAME = "skills-after-digest"; const val MANUAL = "manual"; const val NAME = "skills-daily" }
}
