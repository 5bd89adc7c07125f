/*
 * Publishes which transcription sources are ready, the last pick, and time and cost guesses. Both
 * flows are rebuilt on construction and once a second on the given scope, and record keeps a
 * smoothed local speed ratio in preferences for estimate to read.
 */
package app.garvimex.redo

import android.content.Context
import android.content.SharedPreferences
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.allowsEmptyKey
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.EndpointKind
import app.garvimex.transcribe.OpenAiEndpoint
import app.garvimex.transcribe.TranscribeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class AndroidAsrChooser(
    context: Context,
    private val settings: AndroidTranscribeSettings,
    scope: CoroutineScope,
    private val priceHint: () -> Double?,
) : AsrChooser {
    private val prefs: SharedPreferences = context.getSharedPreferences("redo-choices", Context.MODE_PRIVATE)
    private val mutableOptions = MutableStateFlow<List<AsrOption>>(emptyList())
    override val options = mutableOptions.asStateFlow()
    private val mutableChoice = MutableStateFlow(choice())
    override val lastChoice = mutableChoice.asStateFlow()

    init {
        refresh()
        // refresh already ran once above, so values exist before the first one-second tick, and
        // the loop ends when the scope is cancelled.
        scope.launch {
            while (isActive) {
                delay(1_000)
                refresh()
            }
        }
    }

    /**
     * A missing key makes !! throw and an unknown name makes valueOf throw, and both fall back to
     * the settings default.
     */
    private fun choice(): TranscribeSource = runCatching {
        TranscribeSource.valueOf(prefs.getString("asr", null)!!)
    }.getOrDefault(settings.source.value)

    fun refresh() {
        mutableOptions.value =
            TranscribeSource.entries.map { source ->
                val ready = settings.ready(source)
                AsrOption(
                    source,
                    source.title,
                    ready,
                    when {
                        ready -> null
                        source == TranscribeSource.Local -> "模型未下载"
                        else -> "服务未配置"
                    },
                )
            }
        mutableChoice.value = choice()
    }

    override fun remember(source: TranscribeSource) {
        // commit writes synchronously; if it reports failure, check throws and the flow keeps its
        // old value.
        check(prefs.edit().putString("asr", source.name).commit())
        mutableChoice.value = source
    }

    fun record(
        source: TranscribeSource?,
        duration: Long,
        elapsed: Long,
    ) {
        // A null source means the configured default, and only local runs with a positive duration
        // count, which also avoids dividing by zero.
        if ((source ?: settings.source.value) != TranscribeSource.Local || duration <= 0L) return
        // A stored 0 means no sample yet, so the first observation is kept as is; for example 0.5
        // followed by 0.8 gives 0.59.
        val previous = prefs.getFloat("local-ratio", 0f)
        val observed = elapsed.toDouble() / duration
        // Smoothed ratio of local transcription time to audio duration.
        val ratio = if (previous > 0f) previous * 0.7 + observed * 0.3 else observed
        prefs.edit().putFloat("local-ratio", ratio.toFloat()).apply()
    }

    override fun estimate(
        durationMs: Long,
        source: TranscribeSource,
    ) = AsrEstimate(
        etaMillis =
            durationMs.coerceAtLeast(0)
                .let {
                    if (it == 0L) {
                        0L
                    } else if (source != TranscribeSource.Local) {
                        // Remote guess is 3 s plus a fifth of the audio, so 60 000 ms gives 15 000
                        // ms.
                        3_000 + it / 5
                    } else {
                        // This is null until record has stored a ratio; a ratio of 0.5 on 60 000
                        // ms gives 30 000 ms.
                        prefs.getFloat("local-ratio", 0f).toDouble().takeIf { value -> value > 0.0 }?.let { ratio -> (it * ratio).toLong() }
                    }
                },
        costYuan = when (source) {
            TranscribeSource.Local -> 0.0
            // priceHint is per hour of audio, so 30 minutes at 2.0 costs 1.0, and a null hint
            // gives null cost.
            TranscribeSource.Doubao -> priceHint()?.let { durationMs.coerceAtLeast(0) / 3_600_000.0 * it }
            TranscribeSource.Custom -> null
        },
    )
}

/**
 * A preset is ready with a non-blank key or one that allows none, a non-blank model, and a base
 * URL whose kind is not Invalid.
 */
internal fun llmOptions(settings: AndroidDigestSettings) =
    settings.presets.map { preset ->
        val ready =
            (
                settings.skillCredentials(preset.id).second.isNotBlank() ||
                    preset.allowsEmptyKey()
            ) &&
                preset.model.isNotBlank() && OpenAiEndpoint.kind(preset.baseUrl) != EndpointKind.Invalid
        LlmOption(
            preset.id,
            preset.name,
            ready,
            note = if (ready) null else "未填密钥或服务未配置",
        )
    }
