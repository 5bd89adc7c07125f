/*
 * Moves file analysis onto the given executor dispatcher, suspending the caller until it finishes,
 * then returns the evidence paired with the analyzer's Boolean result.
 */
package app.garvimex.envsound

import java.io.File

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext

/** Runs the analysis of a file's evidence on [dispatcher]. */
internal class EvidenceAnalyzer(
    private val dispatcher: ExecutorCoroutineDispatcher,
    private val analysis: EnvSoundAnalysis,
) : suspend (File) -> Pair<EnvSoundEvidence, Boolean> {
    override suspend fun invoke(file: File): Pair<EnvSoundEvidence, Boolean> =
        withContext(dispatcher) { analysis.analyze(file) }
}
