package app.garvimex.ask

/* An action taken in an Ask turn, with its current state. */
data class AskAction(
    /** Short description of what was acted on. */
    val summary: String,
    val detail: String?,
    val state: AskActionState,
)
