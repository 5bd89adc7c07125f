/*
 * Runs AndroidAudioImporter inside the real GarvimexApp. Each test builds an importer whose
 * lambdas return fixed metadata and an enqueue that does nothing, installs it in
 * AppGraph.importer, and registers 512-byte streams on the Robolectric content resolver. It then
 * receives the URIs, starts the import and waits with idleUntil for the start time to be saved.
 * One test cancels by broadcast and then runs ImportWork by hand. The other stops the worker
 * partway through decoding and checks that the entry stays queued.
 */
package app.garvimex.importer

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.yuban.idleUntil
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Cancelling an import from its notification: the app's CancelImportReceiver marks the file and
 * ImportWork drops it. The importer reads the file's length and date from stand-ins, as in ImportJobsTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class ImportCancelTest {
    private val app = ApplicationProvider.getApplicationContext<GarvimexApp>()

    @Test
    fun aFileCancelledFromTheNotificationIsDroppedWithoutARecord() = runBlocking {
        val t = 1_700_000_000_000L
        // Because enqueue is empty, ImportWork only runs where the test builds it with
        // TestListenableWorkerBuilder.
        val importer = AndroidAudioImporter(
            app, app.scope, inspect = { AudioMetadata(90_000, null, 1) },
            describe = { SharedAudio("周会.m4a", t + 90_000, "content://files/周会.m4a") }, enqueue = {},
        )
        AppGraph.importer = importer
        val uri = Uri.parse("content://files/周会.m4a")
        // Registering a stream gives the resolver bytes for the importer to copy when it receives
        // the URI.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(512)))
        // Exactly one result is expected; getOrThrow fails the test if receiving failed.
        val id = importer.receive(listOf(uri)).single().getOrThrow().id
        importer.start(id, t)
        // Polls until the chosen start is saved, giving up after 20 s.
        idleUntil(20_000) { importer.entry(id)?.startAt != null }

        // The Intent's action carries the entry id to CancelImportReceiver.
        app.sendBroadcast(Intent(app, CancelImportReceiver::class.java).setAction(id))
        idleUntil(20_000) { importer.isCancelled(id) }
        // The worker still reports success after dropping the cancelled file.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<ImportWork>(app).build().doWork())
        assertEquals(null, importer.entry(id))
        assertEquals("已取消导入", importer.progress.value.error)
        // No import record was written for the dropped file.
        assertEquals(emptyList<Long>(), app.database.imports().ids())
    }

    @Test
    fun aRecordingWhoseWorkerIsStoppedWhileDecodingResumesLater() = runBlocking {
        val t = 1_700_000_000_000L
        // Each file is described by its own last path segment and URI, so the two entries differ.
        val importer = AndroidAudioImporter(
            app, app.scope, inspect = { AudioMetadata(90_000, null, 1) },
            describe = { SharedAudio(it.lastPathSegment!!, t + 90_000, it.toString()) }, enqueue = {},
        )
        AppGraph.importer = importer
        val uris = listOf("周会-1.m4a", "周会-2.m4a").map { Uri.parse("content://files/$it") }
        uris.forEach { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(ByteArray(512))) }
        // The ids are destructured in the order the URIs were given.
        val (first, second) = importer.receive(uris).map { it.getOrThrow().id }
        // One recording in two files, started together.
        importer.startBatch(listOf(listOf(
            ImportKindPolicy.BatchFile(first, t, 90_000, false), ImportKindPolicy.BatchFile(second, t + 90_000, 90_000, false),
        )), null, ImportKind.Normal)
        // Waits on the second file, whose start is t + 90_000, as the sign that the whole batch
        // was saved.
        idleUntil(20_000) { importer.entry(second)?.startAt != null }
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, "audio/mp4a-latm")
            setInteger(MediaFormat.KEY_SAMPLE_RATE, 16_000)
            setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
        }
        // The extractor shadow gives only the first file a track, in the AAC format built above
        // with 4096 bytes of data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(importer.file(first).path), format, ByteArray(4096))
        // The system stops the import worker while the first file is being decoded.
        lateinit var work: Job
        // On the first buffer the decoder cancels the worker's job, then passes the input through;
        // `work` is assigned at the next step, before doWork can reach the decoder.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(1024, 1024) { input, output ->
            work.cancel()
            output.put(input)
        })
        // Running doWork inside a Job lets the decoder callback cancel it; join returns once the
        // cancellation has finished, without throwing.
        work = launch(Dispatchers.IO) { TestListenableWorkerBuilder<ImportWork>(app).build().doWork() }
        work.join()
        // The first file stays queued, to resume on the next run.
        assertEquals(t, importer.entry(first)?.startAt)
        // The progress error is set to the text for an interrupted import.
        assertEquals("导入已中断，系统将恢复任务", importer.progress.value.error)
    }
}
