package app.garvimex.importer

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.yuban.idleUntil
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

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
        val importer = AndroidAudioImporter(
            app, app.scope, inspect = { AudioMetadata(90_000, null, 1) },
            describe = { SharedAudio("周会.m4a", t + 90_000, "content://files/周会.m4a") }, enqueue = {},
        )
        AppGraph.importer = importer
        val uri = Uri.parse("content://files/周会.m4a")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(512)))
        val id = importer.receive(listOf(uri)).single().getOrThrow().id
        importer.start(id, t)
        idleUntil(20_000) { importer.entry(id)?.startAt != null }

        app.sendBroadcast(Intent(app, CancelImportReceiver::class.java).setAction(id))
        idleUntil(20_000) { importer.isCancelled(id) }
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<ImportWork>(app).build().doWork())
        assertEquals(null, importer.entry(id))
        assertEquals("已取消导入", importer.progress.value.error)
        assertEquals(emptyList<Long>(), app.database.imports().ids())
    }
}
