/*
 * Immutable record of one monitored URL with status, check interval and optional next-check time.
 */
package app.garvimex.yuban

data class MonitorItem(
    val id: String,
    val title: String,
    val url: String,
    val status: String,
    val intervalMinutes: Int,
    val nextCheckAt: String?,
)
