package app.garvimex.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.digest.LlmClient
import app.garvimex.digest.LlmPreset
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scanning an image with a vision model on this machine, wired as GarvimexApp wires AppGraph.scan. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "scan-test.db")
    private val server = MockWebServer()

    @After
    fun close() {
        server.shutdown()
        db.close()
    }

    /** Only the model "vision" takes an image; any other answers 415, as a text-only model does. */
    private fun repository(model: String): AndroidScanRepository {
        // The dispatcher is replaced on every repository() call, so whichever model was passed
        // last decides the replies.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = JSONObject(request.body.readUtf8())
                // The image must be the second content part of the second message, sent as
                // image_url.url.
                val image = body.getJSONArray("messages").getJSONObject(1).getJSONArray("content").getJSONObject(1)
                    .getJSONObject("image_url").getString("url")
                // The check rejects anything that is not a JPEG data URL, while image() writes a
                // PNG. The recognize test therefore passes only if the repository re-encodes the
                // image as JPEG.
                if (body.getString("model") != "vision" || !image.startsWith("data:image/jpeg;base64,")) {
                    return MockResponse().setResponseCode(415).setBody("{\"error\":{\"message\":\"image not supported\"}}")
                }
                val reply = JSONObject().put("title", "物业通知").put("summary", "周五停水")
                    .put("todos", JSONArray().put(JSONObject().put("text", "周四晚上储水").put("due", JSONObject.NULL)))
                    .put("tags", JSONArray().put("物业"))
                return MockResponse().setBody(JSONObject().put("choices", JSONArray().put(JSONObject()
                    .put("message", JSONObject().put("content", reply.toString())).put("finish_reason", "stop"))).toString())
            }
        }
        // The trailing slash is trimmed so the preset's base URL never ends in '/'.
        val preset = LlmPreset("p", "测试", server.url("/v1").toString().trimEnd('/'), model)
        // The credential lambda always returns this preset with the key "key".
        return AndroidScanRepository(LlmClient(), { preset to "key" }, db.memory())
    }

    private fun image() = File(context.cacheDir, "scan.png").also { file ->
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Reads column 0 of the first row; use closes the cursor even when the read throws.
     */
    private fun count(sql: String) = db.query(SimpleSQLiteQuery(sql)).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun aScannedImageBecomesAMemoryAndItsTodos() = runBlocking(Dispatchers.IO) {
        val image = image()
        // The cast throws ClassCastException, failing the test, if recognize returns anything but
        // Done.
        val done = repository("vision").recognize(image) as ScanRecognizeResult.Done
        assertEquals("物业通知", done.result.title)
        assertEquals(2, repository("vision").save(done.result, saveMemory = true, addTodos = true, image, done.model))
        assertEquals(1, count("SELECT COUNT(*) FROM memory_events WHERE title='物业通知' AND sourceKind='scan'"))
        assertEquals(1, count("SELECT COUNT(*) FROM memory_items WHERE content='周四晚上储水' AND status='Accepted' AND eventId IS NOT NULL"))
    }

    @Test
    fun aModelThatRefusesImagesIsReportedAsUnsupported() = runBlocking {
        // A "text" model makes the mock return 415, and the repository must turn that into Failed.
        val failed = repository("text").recognize(image()) as ScanRecognizeResult.Failed
        assertTrue(failed.visualUnsupported)
        assertEquals(AndroidScanRepository.UNSUPPORTED, failed.message)
    }
}
