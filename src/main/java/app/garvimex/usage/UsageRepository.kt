package app.garvimex.usage

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** LLM token and cloud transcription usage per day, with the unit prices for the cost estimate. */
interface UsageRepository {
    /** Token rows per day and purpose, both days inclusive. */
    fun llm(from: LocalDate, to: LocalDate): Flow<List<LlmUsageRow>>

    /** Cloud transcription time per day, both days inclusive. */
    fun asr(from: LocalDate, to: LocalDate): Flow<List<AsrUsageRow>>

    val price: StateFlow<UsagePrice>

    fun setPrice(price: UsagePrice)
}
