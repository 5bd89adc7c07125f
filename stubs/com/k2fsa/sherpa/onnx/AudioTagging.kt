// Stand-in for the sherpa-onnx on-device audio tagging (com.k2fsa.sherpa.onnx), which is not rebuilt
// here: only the members the app calls. Loading checks the model files and then reports that the
// native engine is not part of this build (see NativeEngine in OfflineRecognizer.kt).
package com.k2fsa.sherpa.onnx

class OfflineZipformerAudioTaggingModelConfig(var model: String = "")

class AudioTaggingModelConfig(
    var zipformer: OfflineZipformerAudioTaggingModelConfig = OfflineZipformerAudioTaggingModelConfig(),
    var numThreads: Int = 1,
)

class AudioTaggingConfig(var model: AudioTaggingModelConfig, var labels: String = "", var topK: Int = 5)

/** One label and its probability. */
class AudioEvent(val name: String, val index: Int, val prob: Float)

class AudioTagging(config: AudioTaggingConfig) {
    init {
        NativeEngine.load(config.model.zipformer.model, config.labels)
    }

    fun createStream(): OfflineStream = OfflineStream()
    fun compute(stream: OfflineStream, topK: Int = -1): Array<AudioEvent> = NativeEngine.load()
    fun release() = Unit
}
