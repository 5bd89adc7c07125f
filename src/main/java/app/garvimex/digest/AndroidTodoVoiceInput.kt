package app.garvimex.digest

import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureState
import app.garvimex.transcribe.AsrAudio
import app.garvimex.transcribe.AsrError
import app.garvimex.transcribe.AsrException
import app.garvimex.transcribe.AsrProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun writeTodoWav(file: File, samples: ShortArray) {
    // The RIFF size is 36 plus the data bytes. 32000 is the byte rate, 16000 samples times 2
    // bytes, and 2 is the block align of one sample.
    val dataSize = samples.size * 2
    // 44-byte PCM WAV header: mono, 16 kHz, 16-bit
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataSize)
        .put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(16000).putInt(32000)
        .putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(dataSize)
        .array()
    file.outputStream().buffered().use { output ->
        output.write(header)
        samples.forEach { sample ->
            output.write(sample.toInt() and 0xff)
            output.write(sample.toInt() shr 8 and 0xff)
        }
    }
}

internal fun voiceFailure(error: AsrError): String = when (error) {
    AsrError.Network -> "网络不通，没能识别"
    AsrError.ModelMissing -> "还没下载本机转写模型"
    AsrError.Auth -> "密钥无效或未开通，没能识别"
    AsrError.Timeout -> "识别超时，没能完成"
    AsrError.Server -> "识别服务暂时不可用"
    AsrError.Audio -> "没能读取这次录音"
    AsrError.Storage -> "没能保存临时录音"
    AsrError.Protocol -> "没能读懂识别结果"
    AsrError.LocalEngine -> "本机识别失败"
    // Speakers shares the LocalEngine message.
    AsrError.Speakers -> "本机识别失败"
    AsrError.Interrupted -> "语音识别已中断"
}

internal class AndroidTodoVoiceInput(
    private val controller: CaptureController,
    private val scope: CoroutineScope,
    private val cacheDir: File,
    private val provider: AsrProvider,
    private val credential: () -> String,
    private val microphone: () -> TodoMicrophone = { AndroidTodoMicrophone() },
    private val pauseDelayMillis: Long = 500,
) : TodoVoiceInput {
    private var session: Session? = null
    private val lock = Any()
    private val volume = MutableStateFlow(0f)
    override val level: StateFlow<Float> = volume.asStateFlow()

    override suspend fun start(): Boolean {
        val next = synchronized(lock) {
            // A second start while a session exists returns false and leaves that session alone.
            if (session != null) return false
            Session().also {
                // LAZY keeps the job from running until the session is published and the lock
                // released.
                it.recording = scope.async(Dispatchers.IO, CoroutineStart.LAZY) { record(it) }
                session = it
            }
        }
        next.recording.start()
        return try {
            // If recording ends before the microphone opens, ready becomes false; once ready is
            // true, this later completion has no effect. A false result clears the session so
            // start can be tried again.
            next.recording.invokeOnCompletion { next.ready.complete(false) }
            next.ready.await().also { if (!it) clear(next) }
        } catch (e: CancellationException) {
            // A caller cancelled while waiting tears the session down instead of leaving the
            // microphone open.
            cancelSession(next)
            throw e
        }
    }

    private suspend fun record(session: Session): ShortArray {
        var mic: TodoMicrophone? = null
        // Only a capture that is listening, recording or busy on the microphone is paused, and
        // only such a capture is resumed afterwards.
        val resume = controller.status.value.state in
                setOf(CaptureState.Listening, CaptureState.Recording, CaptureState.MicBusy)
        try {
            if (resume) {
                controller.pause(2)
                delay(pauseDelayMillis)
            }
            currentCoroutineContext().ensureActive()
            mic = microphone()
            mic.open()
            session.ready.complete(true)
            // Up to 60 seconds of 16 kHz samples
            val out = ShortArray(60 * 16_000)
            var count = 0
            var levelAt = System.nanoTime()
            val start = levelAt
            // Recording stops on the stop signal, on a full buffer of 960000 samples, or after 60
            // seconds of wall time, whichever comes first.
            while (!session.stop.isCompleted &&
                count < out.size &&
                System.nanoTime() - start < 60_000_000_000L
            ) {
                currentCoroutineContext().ensureActive()
                // At most 1280 samples are read per call, which is 80 ms at 16 kHz.
                val read = mic.read(out, count, minOf(1_280, out.size - count))
                check(read >= 0)
                val now = System.nanoTime()
                if (now - levelAt >= 80_000_000L) {
                    // The level is the RMS of the latest chunk on a 0..1 scale, refreshed about
                    // every 80 ms. A chunk with every sample at 16384 gives 0.5, and an empty read
                    // gives 0.
                    volume.value = if (read == 0) 0f else {
                        (sqrt((count until count + read).sumOf {
                            val x = out[it] / 32_768.0
                            x * x
                        } / read).toFloat()).coerceIn(0f, 1f)
                    }
                    levelAt = now
                }
                count += read
                // The 10 ms pause lets samples build up between non-blocking reads and gives
                // cancellation a suspension point.
                delay(10)
            }
            return out.copyOf(count)
        } finally {
            // This cleanup runs even after cancellation. A paused capture is resumed unless it has
            // since stopped or lost permission.
            withContext(NonCancellable) {
                try {
                    mic?.close()
                } finally {
                    volume.value = 0f
                    if (resume && controller.status.value.state !in
                        setOf(CaptureState.Stopped, CaptureState.NoPermission)
                    ) {
                        controller.resume()
                    }
                }
            }
        }
    }

    override suspend fun finish(): VoiceNoteResult {
        // The finishing job is stored so that cancel can stop a recognition in progress.
        val owner = currentCoroutineContext().job
        val current = synchronized(lock) {
            val current = session ?: return VoiceNoteResult.Empty
            // A cancelled session, or one already finishing, yields Empty, so only one finish does
            // the work.
            if (current.cancelled || current.finishing != null) return VoiceNoteResult.Empty
            current.finishing = owner
            current.stop.complete(Unit)
            current
        }
        var file: File? = null
        return try {
            val pcm = current.recording.await()
            // Fewer than 16000 samples, under one second, counts as empty; finally still clears
            // the session.
            if (pcm.size < 16_000) return VoiceNoteResult.Empty
            withContext(Dispatchers.IO) {
                currentCoroutineContext().ensureActive()
                val wav = File.createTempFile("todo-voice-", ".wav", cacheDir)
                file = wav
                writeTodoWav(wav, pcm)
                // The duration is passed in milliseconds, so 48000 samples give 3000 ms. Sentences
                // are trimmed and joined by newlines, and blank output becomes Empty.
                provider.recognize(
                    AsrAudio(wav, "wav", pcm.size * 1_000L / 16_000, false),
                    credential()
                ) {}.sentences
                    .joinToString("\n") { it.text.trim() }
                    .trim()
                    .let { if (it.isEmpty()) VoiceNoteResult.Empty else VoiceNoteResult.Text(it) }
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so it has to be caught
            // before the general rethrow for a timeout to become a failure message.
            VoiceNoteResult.Failed("识别超时，没能完成")
        } catch (e: CancellationException) {
            throw e
        } catch (e: AsrException) {
            VoiceNoteResult.Failed(voiceFailure(e.type))
        } catch (_: Exception) {
            VoiceNoteResult.Failed("没能完成语音识别")
        } finally {
            // Runs even after cancellation: the recording job is waited for, the temporary WAV is
            // deleted and the session is released.
            withContext(NonCancellable + Dispatchers.IO) {
                current.recording.cancelAndJoin()
                file?.delete()
                clear(current)
            }
        }
    }

    override fun cancel() {
        synchronized(lock) { session }?.let(::cancelSession)
    }

    // The flags are set under lock so that a concurrent finish sees cancelled. Clearing waits in
    // scope until both jobs end, so the session is not freed while the microphone may still be
    // open.
    private fun cancelSession(session: Session) {
        synchronized(lock) {
            session.cancelled = true
            session.recording.cancel()
            session.finishing?.cancel()
        }
        scope.launch(NonCancellable) {
            session.recording.join()
            session.finishing?.join()
            clear(session)
        }
    }

    private fun clear(session: Session) =
        synchronized(lock) {
            // The identity check stops cleanup of an old session from clearing a newer one.
            if (this.session === session) this.session = null
        }

    // ready reports whether the microphone opened, and stop ends the recording loop.
    private class Session {
        val ready = CompletableDeferred<Boolean>()
        val stop = CompletableDeferred<Unit>()
        lateinit var recording: Deferred<ShortArray>
        var cancelled = false
        var finishing: Job? = null
    }
}
