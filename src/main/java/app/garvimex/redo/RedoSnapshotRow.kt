package app.garvimex.redo

/** One persisted per-job snapshot slot. */
data class RedoSnapshotRow(
    val slot: Int = 1,
    val jobId: String,
    val at: Long,
    val payload: String,
    val applied: Boolean = false,
)
