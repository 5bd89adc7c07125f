/*
 * Looks up token capacities per provider template and model from a JSON catalog and derives each
 * preset's input allowance. configure swaps the catalog, and bind copies the matching entry into a
 * per-preset snapshot that capacity and inputChars read, so a preset bound before configure keeps
 * its old figures. Unbound or unmatched presets get a 128,000-token context.
 */
package app.garvimex.digest

import org.json.JSONArray
import org.json.JSONObject

/** 厂商元数据只用于知道输入余量。 */
object LlmInputBudget {
    data class Capacity(val contextTokens: Int, val maxInputTokens: Int = Int.MAX_VALUE) {
        val inputChars: Int
            get() {
                // A twentieth of the context, rounded up and at least 4,000, is held back, plus a
                // further 8,192. So 128,000 gives 128,000 - 8,192 - 6,400 = 113,408, and 32,000
                // gives 19,808.
                val reservedOutput = maxOf((contextTokens + 19L) / 20L, 4_000L)
                val byContext = (contextTokens.toLong() - 8_192L - reservedOutput).coerceAtLeast(0L)
                return minOf(maxInputTokens, byContext.toInt())
            }
    }

    private var catalog: Map<Pair<String, String>, Capacity> = emptyMap()
    private val snapshots = LinkedHashMap<LlmPreset, Capacity>()

    fun parse(text: String): Map<Pair<String, String>, Capacity> {
        val result = linkedMapOf<Pair<String, String>, Capacity>()
        val items = JSONArray(text)
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val ids = item.getJSONArray("models")
            for (position in 0 until ids.length()) {
                val model = ids.getString(position)
                val context = item.optJSONObject("contextTokens")?.optInt(model, 0)?.takeIf { it > 0 } ?: DEFAULT_CONTEXT_TOKENS
                val input = item.optJSONObject("maxInputTokens")?.optInt(model, 0)?.takeIf { it > 0 } ?: Int.MAX_VALUE
                result[item.getString("id") to model] = Capacity(context, input)
            }
        }
        return result
    }

    @Synchronized
    fun configure(text: String) {
        // Parsing finishes before the assignment, so malformed JSON throws and the previous
        // catalog stays in place.
        catalog = parse(text)
    }

    @Synchronized
    fun bind(preset: LlmPreset, templateId: String?): LlmPreset {
        snapshots[preset] = catalog[templateId to preset.model] ?: Capacity(DEFAULT_CONTEXT_TOKENS)
        return preset
    }

    @Synchronized
    fun capacity(preset: LlmPreset): Capacity = snapshots[preset] ?: Capacity(DEFAULT_CONTEXT_TOKENS)
    fun inputChars(preset: LlmPreset): Int = capacity(preset).inputChars

    const val DEFAULT_CONTEXT_TOKENS = 128_000
}
