package app.garvimex.redo

import kotlinx.coroutines.flow.StateFlow

/**
 * The Redo surface: starts, tracks, cancels, dismisses and undoes rerun jobs.
 */
interface RedoService {
    /** Launch a rerun for [request]; returns the job id. */
    fun start(request: RedoRequest): String

    /** Cancel a running job. */
    fun cancel(id: String)

    /** Dismiss a job. */
    fun dismiss(id: String)

    /** Undo a finished job. */
    suspend fun undo(id: String): Result<Unit>

    /** Undo a finished merge; a merge leaves the same snapshot as a redo, so it undoes the same way. */
    suspend fun undoMerge(id: String): Result<Unit> = undo(id)

    /** Live job list. */
    val jobs: StateFlow<List<RedoJob>>

    /** The LLM picker's options. */
    val llmOptions: StateFlow<List<LlmOption>>

    /** Resource estimate for [request]. */
    suspend fun estimate(request: RedoRequest): RedoEstimate

    /** The ASR chooser used by the Redo sheet. */
    val asr: AsrChooser
}
