package app.garvimex.audio

import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SileroVadTest {
    @Test
    fun theShippedModelHearsSpeechAndNotSilence() {
        val bytes = javaClass.getResourceAsStream("/capture/speech.raw")!!.readBytes()
        val speech = ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        SileroVad(ApplicationProvider.getApplicationContext()).use { vad ->
            var voiced = 0
            var samples = 0
            vad.accept(ShortArray(16_000) + speech) { pcm, active, _ ->
                samples += pcm.size
                if (active) voiced += pcm.size
            }
            // The samples come back in 512-sample blocks; a second of silence gates to no speech.
            assertEquals((16_000 + speech.size) / 512 * 512, samples)
            assertTrue("voiced $voiced of ${speech.size}", voiced > speech.size / 3)
            var quiet = 0
            vad.accept(ShortArray(16_000)) { _, active, _ -> if (active) quiet++ }
            assertEquals(0, quiet)
        }
    }
}
