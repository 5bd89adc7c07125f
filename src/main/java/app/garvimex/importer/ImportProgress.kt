package app.garvimex.importer

/**
 * The live progress of the running import.
 */
data class ImportProgress(
    val running: Boolean,
    val fileName: String?,
    val percent: Int,
    val queued: Int,
    val segments: Int,
    val error: String?,
)
