/*
 * Runs one audio file through environment-sound analysis. It decodes the file, classifies the
 * whole clip with infer, and calls recognizesMe only when EnvSoundRules would not keep the
 * segment. It then extracts speech gaps and classifies them separately, folding both score maps
 * into EnvSoundEvidence. Stage timings are kept in locals and logged once in the finally block,
 * which also clears phase.
 */
package app.garvimex.envsound

import app.garvimex.transcribe.AsrPart
import app.garvimex.transcribe.measureAsr
import java.io.File
import java.util.concurrent.CancellationException

class EnvSoundAnalysis(
    private val read: suspend (File) -> ShortArray,
    private val infer: suspend (ShortArray) -> Map<String, Float>,
    private val recognizesMe: suspend (ShortArray) -> Boolean,
    private val phase: (String?) -> Unit = {},
    private val log: (String) -> Unit = {},
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val extractGaps: suspend (ShortArray) -> EnvSoundGaps.Result = {
        EnvSoundGaps.Result(ShortArray(0), 0)
    }
) {
    private companion object {
        /**
         * These fixed settings do not depend on any constructor input and only decide whether the
         * identity check runs.
         */
        val protectionSettings = EnvSoundSettings(
            true, SkipMode.On, MediaMode.SkipTranscribe
        )
    }

    /** The returned [Boolean] is the answer of [recognizesMe]; it is false when the
     * verdict keeps the segment and no identity check runs. */
    suspend fun analyze(file: File): Pair<EnvSoundEvidence, Boolean> {
        // Durations are in milliseconds from now. A stage that is never reached stays at 0, so the
        // final log shows where a failure stopped.
        val start = now()
        var decode = 0L
        var model = 0L
        var identity = 0L
        var gapExtract = 0L
        var gapInfer = 0L
        var gapAvailable = 0
        var gapUsed = 0
        var gapFailed = false
        var identityChecked = false
        var success = false
        return try {
            phase("环境音判断 · 准备音频")
            val pcm = measureAsr(AsrPart.EnvDecode) { read(file) }
            decode = now() - start

            phase("环境音判断 · 识别声音")
            var clock = now()
            val result = infer(pcm)
            model = now() - clock
            val changed = EnvSoundRules.decide(result, protectionSettings, false).verdict != SegmentVerdict.Keep
            identityChecked = changed
            var isMe = false
            if (changed) {
                phase("环境音判断 · 核对本人声音")
                clock = now()
                try {
                    isMe = measureAsr(AsrPart.EnvIdentity) { recognizesMe(pcm) }
                } finally {
                    // The time is recorded even if recognizesMe throws. That exception still fails
                    // the whole analysis, unlike gap errors.
                    identity = now() - clock
                }
            }
            // Gap analysis failures (other than cancellation) only mark the gaps as failed.
            val gapFrames: Map<String, Float> = try {
                phase("环境音判断 · 提取说话间隙")
                clock = now()
                val gapResult = try {
                    extractGaps(pcm)
                } finally {
                    gapExtract = now() - clock
                }
                gapAvailable = gapResult.availableSamples
                gapUsed = gapResult.pcm.size
                // Too few gap samples: skip gap inference.
                if (gapUsed < 32000) {
                    emptyMap()
                } else {
                    phase("环境音判断 · 识别间隙声音")
                    clock = now()
                    try {
                        infer(gapResult.pcm)
                    } finally {
                        gapInfer = now() - clock
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation still stops the caller.
                throw e
            } catch (e: Exception) {
                gapFailed = true
                emptyMap()
            } catch (e: LinkageError) {
                gapFailed = true
                emptyMap()
            }
            // This is reached only after every step returned.
            success = true
            EnvSoundEvidence(result, gapFrames, gapAvailable, gapUsed, gapFailed) to isMe
        } finally {
            phase(null)
            log("环境音分步 解码=${decode}ms 模型=${model}ms 本人检查=${identity}ms 间隙提取=${gapExtract}ms 间隙推理=${gapInfer}ms 间隙总样本=$gapAvailable 间隙使用样本=$gapUsed 间隙失败=$gapFailed 检查=$identityChecked 成功=$success 总计=${now() - start}ms")
        }
    }
}
