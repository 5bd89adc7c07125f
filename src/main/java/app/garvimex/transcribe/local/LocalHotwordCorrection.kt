package app.garvimex.transcribe.local

import android.content.Context

import app.garvimex.transcribe.AsrResult
import app.garvimex.transcribe.PipelineTimes

/**
 * Homophone correction of local recognition results against the hotword term list; an empty list
 * leaves the result unchanged.
 */
internal class LocalHotwordCorrection(
    context: Context,
    private val hotwords: () -> List<String>,
) {
    private val app = context.applicationContext
    /**
     * The lexicon is never loaded while the hotword list stays empty.
     */
    private val corrector by lazy { HomophoneCorrector(HomophoneLexicon.load(app)) }

    fun apply(result: AsrResult): AsrResult {
        // Terms are read again for every clip, so list edits apply to the next result.
        val terms = hotwords()
        if (terms.isEmpty()) return result
        val correction = corrector.correct(result, terms)
        // Recorded even when nothing was replaced.
        PipelineTimes.record(app, "同音纠正 ${correction.replacements} 处")
        return correction.result
    }
}
