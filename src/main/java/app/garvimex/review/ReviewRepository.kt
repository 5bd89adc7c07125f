/*
 * Defines the contract for daily review data: shared state, per-date and recent review streams,
 * material checks, and controls for generation, daily time and push.
 */
package app.garvimex.review

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ReviewRepository {
    val state: StateFlow<ReviewState>

    fun daily(date: LocalDate): Flow<DailyReview?>

    fun recent(): Flow<List<DailyReview>>

    fun hasMaterial(date: LocalDate): Flow<Boolean>

    fun windowText(date: LocalDate): String

    fun generateNow(date: LocalDate)

    fun setDailyAt(minutes: Int)

    fun setPushEnabled(enabled: Boolean)
}
