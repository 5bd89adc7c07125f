/*
 * Feeds each decoded audio chunk through voice detection into a speech segmenter, saves finished
 * segments, and reports progress, keeping sample and segment totals in refs shared across chunks.
 */
package app.garvimex.importer

import app.garvimex.GarvimexApp
import app.garvimex.audio.SileroVad
import app.garvimex.capture.SpeechSegmenter
import kotlinx.coroutines.ensureActive
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

class SampleChunkHandler(
    private val importer: AndroidAudioImporter,
    private val id: String,
    private val vad: SileroVad,
    private val samples: Ref.LongRef,
    private val segments: Ref.IntRef,
    private val sink: ImportSegments,
    private val app: GarvimexApp,
    private val work: ImportWork,
    private val entry: ImportEntry,
    private val channelIndex: Int,
    private val channels: List<Int>,
    private val segmenter: SpeechSegmenter) {
    suspend operator fun invoke(ss: ShortArray) {
        // Cancellation is checked by coroutine and by import id before any work.
        coroutineContext.ensureActive()
        if (importer.isCancelled(id)) throw ImportFailure("已取消导入")
        if (ss.isEmpty()) return
        vad.accept(ss) { s, speech, _ -> segmenter.accept(s, speech) }
        samples.element += ss.size
        segments.element += sink.save(app.database, File(work.applicationContext.filesDir, "import-segments"), entry.asr)
        // 16 samples per millisecond of audio; each channel covers an equal share of the progress
        val progress = (channelIndex * 100 + samples.element * 100 / 16 / entry.pending.info.durationMillis) / channels.size
        // Capped at 99, so chunk processing alone never reports 100.
        importer.update(id, progress.toInt().coerceIn(0, 99), segments.element)
    }
}
