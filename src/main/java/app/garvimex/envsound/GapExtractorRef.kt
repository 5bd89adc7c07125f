/*
 * Adapts the gap extractor to a suspend function taking PCM samples.
 */
package app.garvimex.envsound

internal class GapExtractorRef(private val extractor: EnvSoundGapExtractor) : suspend (ShortArray) -> EnvSoundGaps.Result {
    override suspend fun invoke(pcm: ShortArray): EnvSoundGaps.Result = extractor.extract(pcm)
}
