/*
 * Loads the day's memory push message by passing the date and two feature flags to the memory
 * source.
 */
package app.garvimex

import app.garvimex.push.DailyMemorySource
import app.garvimex.push.PushMessage
import java.time.LocalDate

private class DailyMemoryLoad(
    private val source: DailyMemorySource,
) {
    /**
     * A null result from the source passes straight through.
     */
    suspend operator fun invoke(
        today: LocalDate,
        knowledgeEnabled: Boolean,
        skillsInstalled: Boolean,
    ): PushMessage? =
        source.load(today, knowledgeEnabled, skillsInstalled)
}
