/*
 * Holds one chat turn: role, text, cited sources, streaming state, progress, error and action.
 */
package app.garvimex.ask

data class AskMessage(
    val id: Long, val role: AskRole, val text: String, val sources: List<AskSource>,
    val at: Long, val streaming: Boolean, val progress: String? = null,
    val error: String? = null, val action: AskAction? = null,
)
