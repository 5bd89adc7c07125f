/*
 * Exercises cloud transcription against a MockWebServer. It covers the custom OpenAI-compatible
 * provider, both through ConfiguredAsrProvider and directly. It also covers model listing and the
 * endpoint rules in AndroidTranscribeSettings, and DoubaoAsrProvider over a WebSocket. Each test
 * reads the requests the server recorded, in order, to check headers, paths and bodies.
 */
package app.garvimex.transcribe

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import androidx.room.Room
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.VoiceprintPersonEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cloud ASR pointed at this machine: a custom OpenAI-compatible endpoint and Doubao's WebSocket. */
@RunWith(RobolectricTestRunner::class)
class CloudAsrTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The server starts when the test instance is built and is shut down after each test.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * Copies the bundled asset clip into the cache, so the providers get a real file.
     */
    private val clip = File(context.cacheDir, "clip.ogg").apply { writeBytes(context.assets.open("asr-test.ogg").readBytes()) }

    @After
    fun stop() = server.shutdown()

    /**
     * Points the custom source at the server's /v1 base, with model whisper-1 and key sk-test.
     */
    private fun customSettings() = AndroidTranscribeSettings(context).apply {
        setSource(TranscribeSource.Custom)
        saveCustomAll(server.url("/v1").toString(), "whisper-1", "sk-test")
    }

    @Test
    fun customEndpointTranscribesWithKeyModelAndHotwordPrompt() = runBlocking {
        val settings = customSettings()
        assertTrue(settings.ready.value)
        // The reply text has padding. The expected sentence is trimmed and spans 0 to 3007 ms, the
        // value given as the audio duration, with no speaker.
        server.enqueue(MockResponse().setBody("""{"text":" 你好，张三。 "}"""))
        // Hotwords as GarvimexApp hands them on: the typed ones and the names of saved people.
        val db = Room.inMemoryDatabaseBuilder(context, CaptureDatabase::class.java).build()
        val hotwords = AndroidHotwordSettings(context, db.voiceprint(), CoroutineScope(SupervisorJob() + Dispatchers.IO))
        // The padded copy and the duplicate of 张三 collapse into one word.
        hotwords.setWords(listOf(" 张三 ", "张三"))
        db.voiceprint().insertPerson(VoiceprintPersonEntity(name = "老王", createdAt = 0))
        // Waits until the saved person's name has reached the automatic list before recognizing.
        withTimeout(20_000) { hotwords.automatic.first { it == listOf("老王") } }
        var booked = false
        // hotwords::merged is passed as a function reference rather than as a fixed list.
        val result = ConfiguredAsrProvider(context, settings, hotwords::merged)
            .recognize(AsrAudio(clip, "ogg", 3007), settings.config()) { booked = true }
        assertEquals(listOf(AsrSentence(0, 3007, "你好，张三。", null)), result.sentences)
        assertTrue(booked)
        val request = server.takeRequest()
        assertEquals("/v1/audio/transcriptions", request.path)
        assertEquals("Bearer sk-test", request.getHeader("Authorization"))
        val body = request.body.readUtf8()
        // The prompt puts the typed words before people's names (张三, then 老王), joined by a Chinese
        // comma and ending with a full stop. The upload is labeled audio/ogg.
        assertTrue(body.contains("whisper-1") && body.contains("张三，老王。") && body.contains("audio/ogg"))
        db.close()
    }

    @Test
    fun customEndpointErrorsAndModelListing() = runBlocking {
        val settings = customSettings()
        server.enqueue(MockResponse().setResponseCode(401))
        val denied = runCatching { CustomAsrProvider(settings).recognize(AsrAudio(clip, "ogg", 3007), "bad") {} }
        // A 401 reply surfaces as an AsrException of type Auth.
        assertEquals(AsrError.Auth, (denied.exceptionOrNull() as AsrException).type)
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"whisper-1"},{"id":""},{"id":"belle-zh"}]}"""))
        val models = settings.fetchModels(server.url("/v1").toString(), "")
        // The blank id is dropped and the rest come back sorted.
        assertEquals(listOf("belle-zh", "whisper-1"), models.ids)
        // The first recorded request is the failed transcription; the next one is the model
        // listing.
        server.takeRequest()
        // A blank key in the form falls back to the stored one.
        assertEquals("Bearer sk-test", server.takeRequest().getHeader("Authorization"))
        // A full address is taken as written and must be a valid http(s) address.
        assertTrue(runCatching { settings.saveCustomAll("ftp://x", "m", "", CustomEndpointMode.Full) }.isFailure)
        // In Full mode the trailing slash is dropped and no path is appended, which gives one
        // endpoint.
        assertEquals(listOf("http://h/asr"), transcriptionEndpoints("http://h/asr/", CustomEndpointMode.Full))
    }

    @Test
    fun doubaoStreamsOverWebSocketAndReadsSpeakers() = runBlocking {
        // 32,000 zero bytes, passed below as 1000 ms of raw PCM.
        val pcm = File(context.cacheDir, "clip.pcm").apply { writeBytes(ByteArray(32_000)) }
        var config = JSONObject()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val frame = bytes.toByteArray()
                // The message kind is the high four bits of the second byte. Kotlin's infix and
                // and ushr bind left to right, so this reads (byte and 0xF0) ushr 4.
                val kind = frame[1].toInt() and 0xF0 ushr 4
                // A kind-1 frame carries the JSON request config after its first eight bytes.
                if (kind == 1) config = JSONObject(String(frame, 8, frame.size - 8))
                // The last audio frame carries flag 2; the server answers with the final result.
                if (kind == 2 && frame[1].toInt() and 2 != 0) {
                    // One definite utterance from 0 to 600 ms, with speaker id "1" under
                    // additions.
                    val body = JSONObject().put("result", JSONObject().put("utterances", org.json.JSONArray()
                        .put(JSONObject().put("text", "李四到了").put("start_time", 0).put("end_time", 600)
                            .put("definite", true).put("additions", JSONObject().put("speaker_id", "1")))))
                    // The reply is built with DoubaoProtocol.frame and marked as JSON.
                    webSocket.send(DoubaoProtocol.frame(9, 2, body.toString().toByteArray(), json = true).toByteString())
                }
            }

            override fun onOpen(webSocket: WebSocket, response: Response) = Unit
        }))
        val provider = DoubaoAsrProvider(
            AsrAudioReader(context.cacheDir),
            DoubaoConfig(url = server.url("/asr").toString().replaceFirst("http", "ws")),
            hotwords = { listOf("李四") },
        )
        val result = provider.recognize(AsrAudio(pcm, "pcm", 1000), "doubao-key") {}
        // The speaker id from additions becomes the sentence's speaker.
        assertEquals(listOf(AsrSentence(0, 600, "李四到了", "1")), result.sentences)
        val request = server.takeRequest()
        // The key travels in the X-Api-Key header of the upgrade request.
        assertEquals("doubao-key", request.getHeader("X-Api-Key"))
        assertTrue(config.getJSONObject("request").getJSONObject("corpus").getString("context").contains("李四"))
        // Raw PCM input is declared with codec raw, and the line above shows the hotword in the
        // corpus context.
        assertEquals("raw", config.getJSONObject("audio").getString("codec"))
        assertTrue(config.getJSONObject("request").getBoolean("enable_speaker_info"))
    }
}
