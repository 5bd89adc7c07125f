/*
 * Runs on-device transcription as far as Robolectric allows. One test shows a local source with no
 * model failing with ModelMissing, plus the status text for the NPU fallback. The other two plant
 * fake verified models and send LocalAsrService one request through a Messenger. They then read
 * the failure reply to check which phase failed and with which exception.
 */
package app.garvimex.transcribe

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.test.core.app.ApplicationProvider
import app.garvimex.transcribe.local.LocalAsrFailure
import app.garvimex.transcribe.local.LocalAsrService
import app.garvimex.transcribe.local.LocalBackend
import app.garvimex.transcribe.local.LocalModels
import app.garvimex.transcribe.local.ModelVerification
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** On-device transcription, up to the speech engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class LocalAsrTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun localSourceWithoutModelStopsAtModelMissing() = runBlocking {
        // The NPU backend is requested while no model is on disk.
        val settings = AndroidTranscribeSettings(context).apply {
            setSource(TranscribeSource.Local)
            setBackend(LocalBackend.Npu)
        }
        assertFalse(settings.ready.value)
        // 3,200 bytes passed as 100 ms, which matches 16-bit 16 kHz mono at 32,000 bytes per
        // second.
        val clip = File(context.cacheDir, "clip.pcm").apply { writeBytes(ByteArray(3200)) }
        val failure = runCatching {
            ConfiguredAsrProvider(context, settings).recognize(AsrAudio(clip, "pcm", 100), settings.config()) {}
        }.exceptionOrNull() as AsrException
        assertEquals(AsrError.ModelMissing, failure.type)
        // This machine has no NPU, so the preferred NPU falls back to the CPU model, which is missing.
        assertEquals("NPU 识别暂时不可用，请先下载 CPU 模型", settings.localStatus)
    }

    /** Sends one request for a second of silence to LocalAsrService and returns its failure reply. */
    private fun failureOf(separateSpeakers: Boolean): Bundle {
        // For both the CPU and the speaker specs, this writes an empty model file and a one-token
        // tokens.txt. It also writes a verification record so that each model counts as verified.
        for (spec in listOf(LocalModels.cpu, LocalModels.speakers)) LocalModels.directory(context, spec).apply {
            mkdirs()
            File(this, spec.modelName).writeBytes(ByteArray(0))
            File(this, "tokens.txt").writeText("<blk> 0\n")
            ModelVerification.record(this, spec)
        }
        // Points the native library directory at the cache. The engine then fails with the
        // UnsatisfiedLinkError asserted below.
        context.applicationInfo.nativeLibraryDir = context.cacheDir.path
        // One second of silence at 32,000 bytes per second.
        val pcm = File(context.cacheDir, "asr-shared-1.pcm").apply { writeBytes(ByteArray(32_000)) }
        val service = Robolectric.buildService(LocalAsrService::class.java).create().get()
        val replies = mutableListOf<Message>()
        // Each reply is copied with Message.obtain(it), because Android recycles a Message once
        // the handler returns.
        val reply = Messenger(Handler(Looper.getMainLooper()) { replies += Message.obtain(it); true })
        // Request code 1 carries the id, the PCM path, the backend, the language and the
        // separation flag.
        Messenger(service.onBind(Intent())).send(Message.obtain(null, 1).apply {
            replyTo = reply
            data = Bundle().apply {
                putString("id", "a")
                putString("pcmPath", pcm.path)
                putString("backend", "Cpu")
                putString("language", "zh")
                putBoolean("separateSpeakers", separateSpeakers)
            }
        })
        // Polls for up to 20 s, idling the main looper so the reply handler runs, until a what-4
        // reply arrives.
        val end = System.currentTimeMillis() + 20_000
        while (replies.none { it.what == 4 } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Queued (5) and started (6) arrive in either order; the failure (4) ends the request.
        assertEquals(setOf(4, 5, 6), replies.map { it.what }.toSet())
        // Exactly one failure reply is expected; its Bundle holds the failure details.
        return replies.single { it.what == 4 }.data
    }

    @Test
    fun serviceWithAVerifiedModelFailsInTheEngineAsALocalEngineError() {
        val failure = failureOf(separateSpeakers = false)
        // LocalAsrFailure.exception rebuilds the AsrException from the Bundle, and a native link
        // failure maps to LocalEngine.
        assertEquals(AsrError.LocalEngine, LocalAsrFailure.exception(failure).type)
        assertEquals("java.lang.UnsatisfiedLinkError", failure.getString("exceptionClass"))
        assertEquals("asr", failure.getString("phase"))
    }

    /** Speaker separation runs first and stops at the CAM++ model, which this build does not ship (assets/voiceprint). */
    @Test
    fun separationStopsInTheSpeakerPhaseWithoutTheCamPlusModel() {
        val failure = failureOf(separateSpeakers = true)
        assertEquals("speakers", failure.getString("phase"))
        // The absent model surfaces as a FileNotFoundException rather than a link error.
        assertEquals("java.io.FileNotFoundException", failure.getString("exceptionClass"))
    }
}
