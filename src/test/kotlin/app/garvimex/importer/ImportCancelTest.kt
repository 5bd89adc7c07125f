package app.garvimex.importer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import java.io.ByteArrayInputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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

    private suspend fun until(condition: () -> Boolean) = withTimeout(20_000) {
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            delay(20)
        }
    }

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
        until { importer.entry(id)?.startAt != null }

        app.sendBroadcast(Intent(app, CancelImportReceiver::class.java).setAction(id))
        until { importer.isCancelled(id) }
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<ImportWork>(app).build().doWork())
        assertEquals(null, importer.entry(id))
        assertEquals("已取消导入", importer.progress.value.error)
        assertEquals(emptyList<Long>(), app.database.imports().ids())
    }
}
