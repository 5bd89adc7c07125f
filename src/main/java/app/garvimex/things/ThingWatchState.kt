/*
 * Mirrors a thing_watch_state row; slot defaults to 1, failure fields start empty.
 */
package app.garvimex.things

data class ThingWatchState(
    val slot: Int = 1,
    val watermark: Long = 0,
    val enabled: Boolean = true,
    val revision: Long = 0,
    val failedEnd: Long? = null,
    val failures: Int = 0,
)
