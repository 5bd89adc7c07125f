// Stand-in for the sherpa-onnx on-device speaker diarization (com.k2fsa.sherpa.onnx), which is not
// rebuilt here: only the members the app calls. Loading checks the model files and then reports
// that the native engine is not part of this build (see NativeEngine in OfflineRecognizer.kt).
package com.k2fsa.sherpa.onnx

class OfflineSpeakerSegmentationPyannoteModelConfig(var model: String = "")

class OfflineSpeakerSegmentationModelConfig(
    var pyannote: OfflineSpeakerSegmentationPyannoteModelConfig = OfflineSpeakerSegmentationPyannoteModelConfig(),
    var numThreads: Int = 1,
)

class SpeakerEmbeddingExtractorConfig(var model: String = "", var numThreads: Int = 1)

class FastClusteringConfig(var numClusters: Int = -1, var threshold: Float = 0.5f)

class OfflineSpeakerDiarizationConfig(
    var segmentation: OfflineSpeakerSegmentationModelConfig = OfflineSpeakerSegmentationModelConfig(),
    var embedding: SpeakerEmbeddingExtractorConfig = SpeakerEmbeddingExtractorConfig(),
    var clustering: FastClusteringConfig = FastClusteringConfig(),
    var minDurationOn: Float = 0.2f,
    var minDurationOff: Float = 0.5f,
)

/** One speaker turn, in seconds. */
class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)

class OfflineSpeakerDiarization(config: OfflineSpeakerDiarizationConfig) {
    init {
        NativeEngine.load(config.segmentation.pyannote.model, config.embedding.model)
    }

    fun processWithCallback(
        samples: FloatArray,
        callback: (numProcessedChunks: Int, numTotalChunks: Int, arg: Long) -> Int,
    ): Array<OfflineSpeakerDiarizationSegment> = NativeEngine.load()

    fun release() = Unit
}
