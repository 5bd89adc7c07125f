package app.garvimex.digest

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureState
import app.garvimex.capture.CaptureStatus
import app.garvimex.transcribe.AsrAudio
import app.garvimex.transcribe.AsrError
import app.garvimex.transcribe.AsrException
import app.garvimex.transcribe.AsrProvider
import app.garvimex.transcribe.AsrResult
import app.garvimex.transcribe.AsrSentence
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adding a to-do by voice: the capture gives up the microphone, the recording goes to ASR. */
@RunWith(RobolectricTestRunner::class)
class TodoVoiceInputTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Always-on capture, listening until the voice input pauses it. */
    private class Capture : CaptureController {
        // Starts out listening; pause and resume flip this state.
        override val status = MutableStateFlow(CaptureStatus(CaptureState.Listening, 0))
        // Records pause and resume calls in order for the assertions.
        val calls = mutableListOf<String>()
        override fun start() = Unit
        override fun stop() = Unit
        override fun pause(minutes: Int) { calls += "pause $minutes"; status.value = CaptureStatus(CaptureState.Paused, 0) }
        override fun resume() { calls += "resume"; status.value = CaptureStatus(CaptureState.Listening, 0) }
    }

    /** The phone's microphone: a 440 Hz tone while someone speaks, nothing otherwise. */
    private class Microphone(private val speaking: Boolean) : TodoMicrophone {
        var open = false
        /**
         * The sample counter carries over between reads, so the tone continues without a break.
         */
        private var t = 0
        override fun open() { open = true }
        override fun close() { open = false }
        override fun read(target: ShortArray, offset: Int, count: Int): Int {
            // A silent microphone reads zero samples.
            if (!speaking) return 0
            // Fills the buffer with a 440 Hz sine at a 16 kHz sample rate and an amplitude of
            // 8000.
            for (i in 0 until count) target[offset + i] = (8000 * sin(2 * Math.PI * 440 * t++ / 16_000)).toInt().toShort()
            return count
        }
    }

    /** Speech recognition: answers with the WAV's length, or fails like a dead network. */
    private class Recognizer(private val fail: Boolean = false) : AsrProvider {
        var key = ""
        override suspend fun recognize(audio: AsrAudio, key: String, beforeAudio: suspend () -> Unit): AsrResult {
            // Throws before the key is stored.
            if (fail) throw AsrException(AsrError.Network)
            this.key = key
            val bytes = audio.file.readBytes()
            // The recording must arrive as a WAV file starting with a RIFF header.
            assertEquals("RIFF", String(bytes, 0, 4))
            // The text is padded with spaces, and finish returns it trimmed.
            return AsrResult(listOf(AsrSentence(0, audio.durationMillis, " 明天买牛奶 ", null)), audio.durationMillis, null)
        }
    }

    private fun input(capture: Capture, mic: Microphone, asr: Recognizer) = AndroidTodoVoiceInput(
        capture, CoroutineScope(Dispatchers.Default), context.cacheDir, asr, { "asr-key" }, { mic }, pauseDelayMillis = 0,
    )

    @Test
    fun speechIsRecognizedAndCaptureResumes() = runBlocking {
        val capture = Capture()
        val mic = Microphone(speaking = true)
        val asr = Recognizer()
        val voice = input(capture, mic, asr)
        assertTrue(voice.start())
        // Starting voice input pauses capture once, with the argument 2.
        assertEquals(listOf("pause 2"), capture.calls)
        assertTrue(mic.open)
        // Gives the recording 1.5 s of tone.
        delay(1_500)
        assertEquals(VoiceNoteResult.Text("明天买牛奶"), voice.finish())
        assertEquals("asr-key", asr.key)
        assertEquals(listOf("pause 2", "resume"), capture.calls)
        assertTrue(!mic.open)
        assertTrue(context.cacheDir.listFiles { f -> f.name.startsWith("todo-voice-") }.isNullOrEmpty())
    }

    @Test
    fun silenceAndRecognitionFailuresAreReported() = runBlocking {
        val quiet = input(Capture(), Microphone(speaking = false), Recognizer())
        assertTrue(quiet.start())
        // After 200 ms of silence, finish reports Empty.
        delay(200)
        assertEquals(VoiceNoteResult.Empty, quiet.finish())

        val offline = input(Capture(), Microphone(speaking = true), Recognizer(fail = true))
        assertTrue(offline.start())
        delay(1_500)
        // AsrError.Network is reported as "网络不通，没能识别".
        assertEquals(VoiceNoteResult.Failed("网络不通，没能识别"), offline.finish())
    }
}
