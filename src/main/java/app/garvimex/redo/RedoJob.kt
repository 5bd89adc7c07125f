/*
 * Immutable snapshot of one redo job: its request, current state and creation time.
 */
package app.garvimex.redo

data class RedoJob(
    val id: String,
    val title: String,
    val request: RedoRequest,
    val state: RedoJobState,
    val createdAt: Long,
)
