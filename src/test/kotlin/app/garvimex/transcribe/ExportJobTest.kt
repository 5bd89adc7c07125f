/*
 * Runs AndroidExportJobs under the WorkManager test setup, with an exporter defined in the test.
 * One request runs straight to Done and leaves a result notification. A second request is held
 * mid-export and cancelled through its foreground notification's action. It then ends as cancelled
 * work, with no new notification. Job state is read both from the jobs and from WorkManager's
 * unique work named audio-export-<id>.
 */
package app.garvimex.transcribe

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.garvimex.AppGraph
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The export job: WorkManager runs its worker to a result notification, and the notification's cancel stops it. */
@RunWith(RobolectricTestRunner::class)
class ExportJobTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Completed only after the cancel, so the held export cannot reach Done before then.
     */
    private val release = CompletableDeferred<Unit>()

    /** Writes the request's title as its file; a title starting with "wait" holds after half way until released. */
    private val exporter = object : AudioExporter {
        // estimate throws if called, so the test passes only if the jobs never call it.
        override suspend fun estimate(request: ExportRequest) = error("not used")
        override fun cleanup() = Unit
        override fun export(request: ExportRequest) = flow {
            emit(ExportProgress.Working(0.5f))
            if (request.title.startsWith("wait")) release.await()
            // The file's name and contents are both the title, which lets the test see which
            // request produced it.
            emit(ExportProgress.Done(listOf(File(context.cacheDir, "${request.title}.txt").apply { writeText(request.title) })))
        }
    }

    @After fun close() = scope.cancel()

    @Test
    fun anExportRunsToAResultAndTheNotificationsCancelStopsAnother() = runBlocking {
        // The test WorkManager is initialized before AndroidExportJobs is built and before
        // WorkManager.getInstance is called.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val jobs = AndroidExportJobs(context, exporter, scope)
        // The jobs are published on AppGraph before any export starts.
        AppGraph.exportJobs = jobs
        val manager = context.getSystemService(NotificationManager::class.java)

        val work = WorkManager.getInstance(context)
        // Suspends until the single WorkInfo for this job's unique work is finished, then returns
        // its state.
        suspend fun finished(id: String) = withTimeout(20_000) {
            work.getWorkInfosForUniqueWorkFlow("audio-export-$id").first { it.isNotEmpty() && it.single().state.isFinished }.single().state
        }

        // The ids include 3 twice. The exporter here ignores ids, so only the title matters.
        val done = jobs.start(ExportRequest(listOf(3, 1, 3), "早会"))
        assertEquals(WorkInfo.State.SUCCEEDED, finished(done))
        assertEquals("早会", (jobs.job(done)!!.state as ExportJobState.Done).files.single().readText())
        // Each notification title is read from its extras; the first export leaves exactly one
        // notification.
        assertEquals(listOf("录音已导出 · 早会"), shadowOf(manager).allNotifications.map { it.extras.getString("android.title") })

        val held = jobs.start(ExportRequest(listOf(2), "wait 晚会"))
        // Waits until the held job reports Running at 0.5, the progress emitted before the wait.
        withTimeout(20_000) { jobs.jobs.first { list -> list.any { it.id == held && it.state == ExportJobState.Running(0.5f) } } }
        // The cancel action of the foreground notification the worker shows for this job.
        val cancel = ExportNotifications.foreground(context, jobs.job(held)!!).notification.actions.single { it.title == "取消" }.actionIntent
        // Robolectric's shadow exposes the broadcast intent inside the PendingIntent, and the test
        // sends it directly.
        context.sendBroadcast(shadowOf(cancel).savedIntent)
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle()
        // The job is already Cancelled, before the exporter is released.
        assertEquals(ExportJobState.Cancelled, jobs.job(held)!!.state)
        release.complete(Unit)
        // Releasing the hold lets the flow resume, yet the work still finishes as CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, finished(held))
        // No result notification is added for the cancelled job.
        assertEquals(listOf("录音已导出 · 早会"), shadowOf(manager).allNotifications.map { it.extras.getString("android.title") })
    }
}
