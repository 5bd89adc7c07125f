/*
 * Holds one plan step of a task as a title and a status string.
 */
package app.garvimex.yuban

data class TaskStep(
    val title: String,
    val status: String,
)
