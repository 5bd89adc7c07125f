package app.garvimex.transcribe.local

import android.content.Context

import app.garvimex.PipelineProgress
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.AsrAudio
import app.garvimex.transcribe.AsrError
import app.garvimex.transcribe.AsrException
import app.garvimex.transcribe.AsrProvider
import app.garvimex.transcribe.AsrResult

import java.util.concurrent.CancellationException

/**
 * Offline/local recognition (SenseVoice) — a thin [AsrProvider] atop the shared [LocalAsrConnection].
 * When the NPU is preferred and not ruled out for this device it is tried first, falling back to CPU;
 * the NPU outcome is recorded per device check key. Results pass through hotword homophone correction.
 */
class LocalAsrProvider(
    private val context: Context,
    private val settings: AndroidTranscribeSettings,
    private val hotwords: () -> List<String> = { emptyList() },
) : AsrProvider {

    private val correction by lazy { LocalHotwordCorrection(context, hotwords) }

    override suspend fun recognize(
        audio: AsrAudio,
        key: String,
        beforeAudio: suspend () -> Unit,
    ): AsrResult {
        val preference = settings.backend.value
        val language = settings.language.value
        val decision = LocalModels.npuCheckKey(context)
        // Recorded NPU verdict for this device: true = passed, false = failed, null = not yet checked.
        val verdict = settings.npuCheck(decision)
        // The NPU is tried first only when preferred, supported and not recorded as failing.
        val npuFirst = preference == LocalBackend.Npu && LocalModels.npuSupported() &&
            verdict != false
        // Why a preferred NPU was skipped — shown as the status of the CPU attempt.
        var skipNotice = when {
            preference != LocalBackend.Npu -> ""
            // This check comes first, so a recorded failure shows the retry hint even on a device
            // that is also unsupported.
            !npuFirst && verdict == false ->
                "NPU 识别暂时不可用，已自动改用 CPU（重新选一次 NPU 识别可再试）"
            !npuFirst -> "您的手机暂不支持 NPU 识别，已使用 CPU 识别"
            else -> ""
        }
        if (npuFirst) {
            // A missing NPU model stops the clip here instead of falling back to CPU.
            if (!LocalModels.ready(context, LocalModels.npu)) throw AsrException(AsrError.ModelMissing)
            settings.localStatus = if (verdict == true) "正在使用：NPU 识别"
                else "正在试用 NPU 识别…"
            try {
                val result = call(audio, LocalBackend.Npu, language)
                // A successful NPU clip is recorded as a passing verdict.
                if (verdict != true) {
                    settings.recordNpuCheck(decision, true)
                }
                settings.localStatus = "正在使用：NPU 识别"
                return result
            } catch (error: Exception) {
                // A cancelled clip is not an NPU failure.
                if (error is CancellationException) throw error
                // Speaker and audio errors belong to the clip, not the NPU, so they surface as themselves.
                if (error is AsrException && error.type in setOf(AsrError.Speakers, AsrError.Audio)) throw error
                // A verdict is written only while it is unchecked or failed. A device that once
                // passed keeps its passing verdict even when this clip fails.
                if (verdict != true) {
                    settings.recordNpuCheck(decision, false)
                }
                skipNotice = "NPU 识别暂时不可用，已自动改用 CPU"
                // Fall through to CPU.
            }
        }

        // The CPU model is checked only now, so an NPU failure without a CPU model still ends in
        // ModelMissing, with an NPU-specific status.
        if (!LocalModels.ready(context, LocalModels.cpu)) {
            settings.localStatus = if (skipNotice.isNotBlank()) "NPU 识别暂时不可用，请先下载 CPU 模型"
                else "请先下载 CPU 模型"
            throw AsrException(AsrError.ModelMissing)
        }
        val cpuNotice = if (skipNotice.isNotBlank()) skipNotice else "正在使用：CPU 识别"
        settings.localStatus = cpuNotice
        // CPU errors, cancellation included, are not caught and reach the caller as they are.
        val result = call(audio, LocalBackend.Cpu, language)
        // Publish the status again once the clip is done, replacing any progress detail from the engine.
        settings.localStatus = cpuNotice
        return result
    }

    private suspend fun call(audio: AsrAudio, backend: LocalBackend, language: LocalAsrLanguage): AsrResult {
        // The lexicon behind this still loads only on the first clip with a non-empty term list.
        val hotwordCorrection = correction
        // Each engine status goes to both the settings status and the pipeline progress.
        val result = LocalAsrConnection.get(context).recognize(audio, backend, language) { status ->
            settings.localStatus = status
            PipelineProgress.detail(status)
        }
        return hotwordCorrection.apply(result)
    }
}
