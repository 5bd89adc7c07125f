package app.garvimex.usage

import java.time.LocalDate

/** Token and call counts for one day and purpose. */
data class LlmUsageRow(
    val date: LocalDate,
    val purpose: UsagePurpose,
    val promptTokens: Long,
    val completionTokens: Long,
    val calls: Int,
)
