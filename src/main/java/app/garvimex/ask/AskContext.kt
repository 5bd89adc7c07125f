package app.garvimex.ask

/**
 * What one Ask turn was given: the text the model grounds on, and the snippets its citations refer to.
 */
data class AskContext(
    val text: String,
    /** What `[^N]` points at: the snippets a turn was grounded on, numbered from 1. */
    val sources: List<AskSource>,
)
