package app.garvimex.usage

import android.content.SharedPreferences

import app.garvimex.data.MemoryDao
import app.garvimex.data.TranscribeDao

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * Reads usage from the llm_usage_v2 and asr_usage tables (days stored as ISO dates) and keeps the
 * unit prices in [prefs]. Until the owner saves prices, the prefilled ones are the published
 * DeepSeek daytime prices and the Doubao streaming recognition price.
 */
class RoomUsageRepository(
    private val memory: MemoryDao,
    private val transcribe: TranscribeDao,
    private val prefs: SharedPreferences,
) : UsageRepository {

    private val _price = MutableStateFlow(readPrice())
    override val price: StateFlow<UsagePrice> = _price.asStateFlow()

    override fun llm(from: LocalDate, to: LocalDate): Flow<List<LlmUsageRow>> =
        memory.usageByPurpose(from.toString(), to.toString()).map { rows ->
            rows.map {
                LlmUsageRow(LocalDate.parse(it.day), UsagePurpose.of(it.purpose), it.promptTokens, it.completionTokens, it.calls)
            }
        }

    override fun asr(from: LocalDate, to: LocalDate): Flow<List<AsrUsageRow>> =
        transcribe.usageBetween(from.toString(), to.toString()).map { rows ->
            rows.map { AsrUsageRow(LocalDate.parse(it.day), it.sentMillis) }
        }

    override fun setPrice(price: UsagePrice) {
        prefs.edit()
            .putString(KEY_PROMPT, price.promptPerMillion?.toString() ?: "")
            .putString(KEY_COMPLETION, price.completionPerMillion?.toString() ?: "")
            .putString(KEY_ASR, price.asrPerHour?.toString() ?: "")
            .apply()
        _price.value = price
    }

    /** A key never written gives the prefilled price; a key saved empty stays empty. */
    private fun readPrice(): UsagePrice {
        fun read(key: String, default: Double): Double? =
            if (prefs.contains(key)) prefs.getString(key, null)?.toDoubleOrNull() else default
        return UsagePrice(
            read(KEY_PROMPT, DEFAULT_PROMPT),
            read(KEY_COMPLETION, DEFAULT_COMPLETION),
            read(KEY_ASR, DEFAULT_ASR),
        )
    }

    private companion object {
        const val KEY_PROMPT = "price_prompt"
        const val KEY_COMPLETION = "price_completion"
        const val KEY_ASR = "price_asr"
        const val DEFAULT_PROMPT = 2.0
        const val DEFAULT_COMPLETION = 8.0
        const val DEFAULT_ASR = 4.5
    }
}
