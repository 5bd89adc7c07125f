// Stand-in for the sherpa-onnx on-device speech engine (com.k2fsa.sherpa.onnx), which is not
// rebuilt here: only the members the app calls. Loading checks the model files the config names and
// then reports that the native engine is not part of this build, as a device without the engine's
// native library would.
package com.k2fsa.sherpa.onnx

import java.io.File

internal object NativeEngine {
    fun load(vararg files: String): Nothing {
        files.filter { it.isNotEmpty() }.forEach { path ->
            require(File(path).isFile) { "cannot load model file: $path" }
        }
        throw UnsatisfiedLinkError("sherpa-onnx native engine is not part of this build")
    }
}

class QnnConfig(
    var backendLib: String = "",
    var contextBinary: String = "",
    var systemLib: String = "",
)

class OfflineSenseVoiceModelConfig(
    var model: String = "",
    var language: String = "",
    var useInverseTextNormalization: Boolean = true,
    var qnn: QnnConfig = QnnConfig(),
)

class OfflineModelConfig(
    var senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
)

class OfflineRecognizerConfig(var modelConfig: OfflineModelConfig = OfflineModelConfig())

class OfflineRecognizerResult(
    val text: String,
    val tokens: Array<String>,
    val timestamps: FloatArray,
    val lang: String,
)

/** Audio handed to a recognizer or tagger; it keeps the samples it was given. */
class OfflineStream {
    var samples = FloatArray(0)
        private set
    var sampleRate = 0
        private set

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples = samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    init {
        NativeEngine.load(config.modelConfig.senseVoice.model, config.modelConfig.tokens)
    }

    fun createStream(): OfflineStream = OfflineStream()
    fun decode(stream: OfflineStream): Unit = NativeEngine.load()
    fun getResult(stream: OfflineStream): OfflineRecognizerResult = NativeEngine.load()
    fun release() = Unit

    companion object {
        /** Lets the DSP find the NPU libraries; nothing to set without the native engine. */
        fun prependAdspLibraryPath(newPath: String) = Unit
    }
}
