package app.garvimex.push

/**
 * One reminder a subscription may send: [key] names it, [at] is when it fires, [text] is its line.
 * [keys] are what gets recorded as sent once it went out (an evening digest stands for several
 * items), and [strong] sends it the alarm-clock way.
 */
data class SubscriptionReminder(
    val key: String,
    val at: Long,
    val text: String,
    val keys: List<String> = listOf(key),
    val strong: Boolean = false,
)
