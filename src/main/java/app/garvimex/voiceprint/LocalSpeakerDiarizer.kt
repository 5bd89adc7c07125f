package app.garvimex.voiceprint

import android.content.Context

import app.garvimex.audio.SileroVad
import app.garvimex.transcribe.local.LocalModels
import app.garvimex.transcribe.local.ModelVerification

import com.k2fsa.sherpa.onnx.FastClusteringConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig

import java.io.File
import java.util.concurrent.CancellationException

/**
 * Offline speaker diarization with sherpa-onnx pyannote segmentation and
 * CAM++ embeddings. When no speaker count is given and a precheck finds the
 * audio to be a single speaker, clustering is skipped.
 */
class LocalSpeakerDiarizer(private val context: Context) : AutoCloseable {

    private var model: OfflineSpeakerDiarization? = null
    private var stamp = -1L
    private var clusters = -1

    var lastDecision = "完整"
        private set

    fun turns(pcm: ShortArray, speakerCount: Int = -1, progress: (current: Int, max: Int) -> Unit): List<SpeakerTurns.Turn> {
        // Each call starts from the full-diarization value; the early returns overwrite it.
        lastDecision = "完整"
        val model = LocalModels.speakers
        // A requested count of exactly two runs even when the speaker setting is off.
        if (speakerCount != 2 && !LocalModels.speakersEnabled(context)) {
            lastDecision = "关闭"
            return SpeakerTurns.partition(emptyList(), pcm.size, Int.MAX_VALUE)
        }
        val dir = LocalModels.directory(context, model)
        check(ModelVerification.ensure(dir, model)) { "Check failed." }
        // A confident one-speaker result skips clustering; it does not write the preference.
        if (speakerCount < 1 && confidentSingle(pcm)) {
            lastDecision = "跳过"
            return listOf(SpeakerTurns.Turn(0, pcm.size, 0))
        }
        val segmentation = File(dir, model.modelName)
        // Rebuild when nothing is loaded, when the segmentation file's modification time has
        // changed, or when the requested count differs, since the count is fixed into the
        // clustering config.
        if (this.model == null || stamp != segmentation.lastModified() || clusters != speakerCount) {
            this.model?.release()
            this.model = null
            val embedding = File(context.cacheDir, "speaker-campplus.onnx")
            context.assets.open("voiceprint/campplus.onnx").use { input ->
                embedding.outputStream().use { input.copyTo(it) }
            }
            try {
                val config = OfflineSpeakerDiarizationConfig(
                    segmentation = OfflineSpeakerSegmentationModelConfig(
                        pyannote = OfflineSpeakerSegmentationPyannoteModelConfig(
                            model = segmentation.path,
                        ),
                        numThreads = VoiceprintThreads.count,
                    ),
                    embedding = SpeakerEmbeddingExtractorConfig(
                        model = embedding.path,
                        numThreads = VoiceprintThreads.count,
                    ),
                    // A non-positive count leaves the number of speakers to the threshold.
                    clustering = FastClusteringConfig(
                        numClusters = speakerCount,
                        threshold = 0.7f,
                    ),
                    minDurationOn = 0.3f,
                    minDurationOff = 0.3f,
                )
                this.model = OfflineSpeakerDiarization(config = config)
                // Stamp and count are recorded only after construction succeeds, so a failed load
                // is retried on the next call.
                stamp = segmentation.lastModified()
                clusters = speakerCount
            } finally {
                // The copied embedding model is only needed while loading.
                embedding.delete()
            }
        }
        // The block above either assigns the model or throws, so it is non-null here.
        val loaded = this.model!!
        // Scales 16-bit samples into [-1, 1): -32768 gives -1.0 and 32767 gives about 0.99997.
        val samples = FloatArray(pcm.size) { pcm[it] / 32768f }
        val segments = loaded.processWithCallback(samples) { done, max, _ ->
            progress(done, max)
            0
        }
        // Renumber speakers in the order they first appear on the timeline.
        val speakers = segments.sortedBy { it.start }.map { it.speaker }.distinct()
        // Segment times are in seconds and become sample indices at 16000 per second, so 1.5 s
        // maps to 24000.
        return SpeakerTurns.partition(
            segments.map { SpeakerTurns.Turn((it.start * 16_000f).toInt(), (it.end * 16_000f).toInt(), speakers.indexOf(it.speaker)) },
            pcm.size,
            Int.MAX_VALUE,
        )
    }

    /**
     * Runs SpeakerPrecheck over the VAD speech segments with CAM++ embeddings.
     * Any failure returns false so that full diarization runs instead.
     */
    private fun confidentSingle(pcm: ShortArray): Boolean {
        // Audio too short for any precheck window can never be judged single-speaker.
        if (SpeakerPrecheck.windows(pcm.size).isEmpty()) return false
        // Offset advances for every frame, speech or not, so each range indexes directly into pcm.
        var offset = 0
        val segments = mutableListOf<IntRange>()
        try {
            SileroVad(context).use { vad ->
                val sink: (ShortArray, Boolean, Float) -> Unit = { frame, speech, _ ->
                    if (speech) segments.add(offset until offset + frame.size)
                    offset += frame.size
                }
                vad.accept(pcm, sink)
                // Flushes frames the VAD still holds so trailing speech is counted.
                vad.finish(sink)
            }
            return SpeakerPrecheck.single(pcm, segments) { samples ->
                val extractor = precheckEmbedding ?: CampPlusEmbedding(context).also { precheckEmbedding = it }
                extractor.compute(samples)
            }
        } catch (error: Exception) {
            // Cancellation propagates instead of being treated as a failed precheck.
            if (error is CancellationException) throw error
        }
        // Release the cached extractor after a failed check.
        runCatching { precheckEmbedding?.close() }
        precheckEmbedding = null
        return false
    }

    // Created on the first precheck and reused by later ones.
    private var precheckEmbedding: CampPlusEmbedding? = null

    override fun close() {
        model?.release()
        model = null
        stamp = -1
        precheckEmbedding?.close()
        precheckEmbedding = null
    }

    companion object {
        /** One-shot convenience that creates a diarizer, runs it once and closes it. */
        fun turns(context: Context, pcm: ShortArray, progress: (current: Int, max: Int) -> Unit): List<SpeakerTurns.Turn> =
            LocalSpeakerDiarizer(context).use { it.turns(pcm, progress = progress) }
    }
}
