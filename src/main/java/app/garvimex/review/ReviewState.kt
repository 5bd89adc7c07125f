package app.garvimex.review

import java.time.LocalDate

/**
 * The persisted review settings and generation progress.
 *
 * @property generating True while a generation run is in flight.
 * @property lastError The most recent failure message, or null.
 * @property dailyAtMinutes The daily review cutoff, minutes since local midnight.
 * @property pushEnabled Whether a daily run posts a notification.
 * @property stage The current stage label, or null when idle.
 * @property lastErrorDate The date associated with [lastError], if any.
 */
data class ReviewState(
    val generating: Boolean,
    val lastError: String?,
    val dailyAtMinutes: Int,
    val pushEnabled: Boolean,
    val stage: String? = null,
    val lastErrorDate: LocalDate? = null,
)
