/*
 * Runs speech detection over PCM and feeds each frame's size and speech flag into a gap collector,
 * which returns the extracted non-speech audio. Between beginBatch and endBatch, one detector is
 * kept and reused across calls; outside a batch, each call creates and closes its own detector.
 */
package app.garvimex.envsound

import android.content.Context
import app.garvimex.audio.SileroVad
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal class EnvSoundGapExtractor(private val context: Context) {
    private var batch = false
    private var retained: SileroVad? = null

    @Synchronized fun beginBatch() {
        batch = true
    }

    @Synchronized fun endBatch() {
        batch = false
        retained?.close()
        retained = null
    }

    suspend fun extract(pcm: ShortArray): EnvSoundGaps.Result {
        // Captured so the frame callbacks stop the work when the calling coroutine is cancelled.
        val owner = coroutineContext
        val vad = retained ?: SileroVad(context).also { if (batch) retained = it }
        try {
            // Clears any state left by a previous clip when the detector is reused.
            vad.reset()
            val collector = EnvSoundGaps.Collector()
            vad.accept(pcm) { frame, speech, _ ->
                owner.ensureActive()
                collector.accept(frame.size, speech)
            }
            vad.finish { frame, speech, _ ->
                owner.ensureActive()
                collector.accept(frame.size, speech)
            }
            return collector.finish(pcm)
        } finally {
            if (!batch) vad.close()
        }
    }
}
