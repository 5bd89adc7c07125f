/*
 * Immutable idea record: text, optional image path, Long creation time; syncedTaskTitle defaults
 * to null.
 */
package app.garvimex.yuban

data class IdeaEntry(
  val id: String,
  val text: String,
  val imagePath: String?,
  val createdAt: Long,
  val syncedTaskTitle: String? = null,
)
