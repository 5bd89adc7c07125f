/*
 * Tests AndroidRecordingPacker together with RecordingPackWorker over an in-memory Room database
 * and real clip files under filesDir. The packer is stored in AppGraph.recordingPacker before any
 * worker runs, and each worker gets only the job id as input data. Progress and the final state
 * are read from packer.current, a pair of job id and RecordingPackState. The second test calls run
 * directly with a progress callback that cancels partway through.
 */
package app.garvimex.recordings

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.garvimex.AppGraph
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Packing the recordings of a day: the packer keeps the job, its worker writes the zip. */
@RunWith(RobolectricTestRunner::class)
class RecordingPackTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * In-memory Room database, so nothing persists between tests.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, CaptureDatabase::class.java).build()

    @After
    fun close() = db.close()

    @Test
    fun packsADayThroughItsWorker() = runBlocking {
        val dir = File(context.filesDir, "segments").apply { mkdirs() }
        val day = LocalDate.now().minusDays(1)
        // 09:05 yesterday in the device zone, so the segment falls inside the one-day range packed
        // below.
        val at = day.atTime(9, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val clip = File(dir, "1.ogg").apply { writeText("ogg1") }
        db.capture().segment(SegmentEntity(1, at, at + 60_000, "mic", clip.path, clip.length(), status = "Done"))
        val queued = mutableListOf<String>()
        // The trailing lambda collects each id the packer hands over for queueing.
        val packer = AndroidRecordingPacker(context, RecordingSources(db, dir), CoroutineScope(Dispatchers.IO)) { queued += it }
        AppGraph.recordingPacker = packer
        val id = packer.start(RecordingRange(day, day), RecordingPackOptions(withText = false))
        // start hands over exactly the id it returns.
        assertEquals(listOf(id), queued)
        val worker = TestListenableWorkerBuilder<RecordingPackWorker>(context).setInputData(workDataOf("id" to id)).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // Done reports the segment count and the zip name; the cast fails the test if the state is
        // anything else.
        val done = packer.current.value!!.second as RecordingPackState.Done
        assertEquals(1, done.segments)
        // The zip is expected at cacheDir/recording-packs/<id>/<name>.
        val zip = File(context.cacheDir, "recording-packs/$id/${done.name}")
        assertTrue(ZipFile(zip).entries().toList().any { it.name.endsWith(".ogg") })
        // A range without recordings fails without retrying forever: the worker asks for a retry first.
        val empty = packer.start(RecordingRange(day.minusDays(3), day.minusDays(3)), RecordingPackOptions())
        val again = TestListenableWorkerBuilder<RecordingPackWorker>(context).setInputData(workDataOf("id" to empty)).build()
        // The range three days back has no segments, and only the first attempt is checked here.
        assertEquals(ListenableWorker.Result.retry(), again.doWork())
    }

    @Test
    fun aPackCancelledWhileItsZipIsWrittenStaysCancelled() = runBlocking {
        // WorkManager runs synchronously here, since this test's packer may reach it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val dir = File(context.filesDir, "segments").apply { mkdirs() }
        val day = LocalDate.now().minusDays(1)
        val at = day.atTime(9, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Two clips starting at 09:06 and 09:07, so a second clip is still pending when the first
        // is done.
        listOf(1L, 2L).forEach { n ->
            val clip = File(dir, "$n.ogg").apply { writeText("ogg$n") }
            db.capture().segment(SegmentEntity(n, at + n * 60_000, at + n * 60_000 + 60_000, "mic", clip.path, clip.length(), status = "Done"))
        }
        val packer = AndroidRecordingPacker(context, RecordingSources(db, dir), CoroutineScope(Dispatchers.IO)) {}
        AppGraph.recordingPacker = packer
        val id = packer.start(RecordingRange(day, day), RecordingPackOptions(withText = false))
        // The user cancels once the first clip is in the zip; the second clip is still written.
        val packed = packer.run(id) {
            if ((packer.current.value?.second as? RecordingPackState.Running)?.done == 1) packer.cancel(id)
        }
        // run returns false for the cancelled job, and the state stays Cancelled even though the
        // second clip was still written.
        assertFalse(packed)
        assertEquals(id to RecordingPackState.Cancelled, packer.current.value)
    }
}
