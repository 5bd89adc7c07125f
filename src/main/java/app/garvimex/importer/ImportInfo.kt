package app.garvimex.importer

/** What is known of a file waiting to be imported: its name, length and the start time guessed from it. */
data class ImportInfo(
    val displayName: String,
    val durationMillis: Long,
    val suggestedStartAt: Long?,
)
