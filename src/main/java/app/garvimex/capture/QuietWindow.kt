/*
 * Pairs a quiet rule with the epoch millisecond its window ends.
 */
package app.garvimex.capture

data class QuietWindow(
    val rule: QuietRule,
    val endsAt: Long,
)
