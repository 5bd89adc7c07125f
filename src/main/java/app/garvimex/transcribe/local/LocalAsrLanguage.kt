package app.garvimex.transcribe.local

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.QnnConfig

import java.io.File

/**
 * User-selected recognition language for the local model. Auto lets the model detect the language
 * itself; unknown codes fall back to Auto.
 */
enum class LocalAsrLanguage(val code: String, val title: String) {
    Auto("auto", "自动识别"),
    Chinese("zh", "中文（普通话）"),
    Cantonese("yue", "粤语"),
    English("en", "英语"),
    Japanese("ja", "日语"),
    Korean("ko", "韩语");

    companion object {
        /**
         * Codes are compared exactly, so an unknown, empty or differently cased code yields Auto.
         */
        fun fromCode(code: String): LocalAsrLanguage = entries.firstOrNull { it.code == code } ?: Auto
    }
}

/**
 * The recognizer-cache key for one local model + language choice: model id, model file timestamp and
 * language code.
 */
internal fun localRecognizerKey(spec: ModelSpec, dir: File, language: LocalAsrLanguage): String =
    "${spec.id}:${File(dir, spec.modelName).lastModified()}:${language.code}"

/**
 * Build the sherpa-onnx config for one backend from the model directory, the language and, for the NPU,
 * the directory holding the QNN libraries.
 */
internal fun localRecognizerConfig(
    backend: LocalBackend,
    language: LocalAsrLanguage,
    spec: ModelSpec,
    dir: File,
    libs: String,
): OfflineRecognizerConfig {
    // Only the NPU gets real QNN paths: the runtime libraries from libs and model.bin beside the
    // model. The CPU path passes a default QnnConfig.
    val qnn = if (backend == LocalBackend.Npu) {
        QnnConfig(
            backendLib = "$libs/libQnnHtp.so",
            contextBinary = File(dir, "model.bin").path,
            systemLib = "$libs/libQnnSystem.so",
        )
    } else {
        QnnConfig()
    }
    val senseVoice = OfflineSenseVoiceModelConfig(
        model = File(dir, spec.modelName).path, language = language.code, useInverseTextNormalization = true, qnn = qnn,
    )
    // The provider string follows the backend: "qnn" for Npu, "cpu" for everything else. It must
    // agree with the qnn block above.
    return OfflineRecognizerConfig(
        modelConfig = OfflineModelConfig(
            senseVoice = senseVoice, tokens = File(dir, "tokens.txt").path, numThreads = 2,
            debug = false, provider = if (backend == LocalBackend.Npu) "qnn" else "cpu",
        ),
    )
}
