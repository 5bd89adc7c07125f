/*
 * Reports read and skipped counts, error texts, and per-item results that default to empty.
 */
package app.garvimex.yuban

data class MailReadOutcome(
    val read: Int,
    val skipped: Int,
    val errors: List<String>,
    val results: List<MailActionResult> = emptyList(),
)
