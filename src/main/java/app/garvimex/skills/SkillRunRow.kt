/*
 * One recorded skill run with its outcome, result text, token count and kind. purpose defaults to
 * "skill:" followed by skillId.
 */
package app.garvimex.skills

data class SkillRunRow(
    val id: Long = 0,
    val skillId: String,
    val date: Long,
    val at: Long,
    val ok: Boolean,
    val result: String,
    val tokens: Long,
    val kind: String,
    val retryable: Boolean = false,
    val purpose: String = "skill:$skillId",
)
