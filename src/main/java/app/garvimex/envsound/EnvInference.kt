/*
 * Runs the environment-sound model on one PCM buffer and returns the model's map, forwarding
 * record unchanged.
 */
package app.garvimex.envsound

import app.garvimex.transcribe.AsrPart
import app.garvimex.transcribe.SegmentTimings

import kotlinx.coroutines.currentCoroutineContext

internal class EnvInference(
    private val model: EnvSoundModel,
    private val record: (String) -> Unit,
) : suspend (ShortArray) -> Map<String, Float> {
    override suspend fun invoke(pcm: ShortArray): Map<String, Float> {
        // Without a SegmentTimings element in the calling context, the load, prepare and infer
        // durations are discarded.
        val timings = currentCoroutineContext()[SegmentTimings.Key]
        return model.infer(pcm, record) { load, prepare, infer ->
            timings?.add(AsrPart.EnvLoad, load)
            timings?.add(AsrPart.EnvPrepare, prepare)
            timings?.add(AsrPart.EnvInfer, infer)
        }
    }
}
