/*
 * Assembles a DigestState, taking today's token total from the usage rows.
 */
package app.garvimex.digest

import app.garvimex.data.LlmUsageEntity
import java.time.LocalDate

class DigestStateBuilder {
    suspend operator fun invoke(count: Int, recording: Boolean, pair: Pair<Long?, String?>, list: List<LlmUsageEntity>): DigestState {
        val today = LocalDate.now().toString()
            // Rows are matched by ISO date string in the system zone. If no row matches, the token
            // total is 0.
            val t = list.firstOrNull { it.day == today }
            return DigestState(count, recording, pair.first, pair.second, (t?.promptTokens ?: 0L) + (t?.completionTokens ?: 0L))
    }
}
