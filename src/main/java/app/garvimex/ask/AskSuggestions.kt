/*
 * Keeps up to four short suggested questions in a StateFlow, backed by SharedPreferences entries
 * for the current day, that day's call count, the last call time and the cached list. refresh
 * checks the quota, reads the recent text, saves the spent quota, calls generate, and then caches
 * and publishes any non-empty cleaned result. The mutex is taken with tryLock, so only one refresh
 * runs at a time. Without a key, the flow shows EXAMPLES.
 */
package app.garvimex.ask

import android.content.SharedPreferences
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray

// 提问页的问题候选：每天限次、两次生成至少间隔六小时，其余时候沿用缓存。
class AskSuggestions(
    private val prefs: SharedPreferences,
    private val hasKey: () -> Boolean,
    // 最近的资料文本，交给 generate 生成问题；空白时沿用缓存。
    private val recent: suspend () -> String,
    private val generate: suspend (String) -> List<String>,
    private val now: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    private val gate = Mutex()

    private val state = MutableStateFlow(if (hasKey()) cached().ifEmpty { EXAMPLES } else EXAMPLES)
    val questions: StateFlow<List<String>> = state.asStateFlow()

    suspend fun refresh() {
        if (!hasKey()) { state.value = EXAMPLES; return }
        // 生成已在进行：不堆积，直接返回。
        if (!gate.tryLock()) return
        try {
            val ts = now()
            val today = Instant.ofEpochMilli(ts).atZone(zone).toLocalDate().toString()
            // A stored day that differs from today resets the count to zero, so the limit of two
            // applies per local calendar day in zone.
            val sameDay = prefs.getString("day", null) == today
            val count = if (sameDay) prefs.getInt("count", 0) else 0
            val lastAt = prefs.getLong("at", 0L)
            // Example: a call at 09:00 leaves count 1, so a refresh at 14:00 (five hours later) is
            // throttled and one at 15:00 is allowed. A negative gap from a clock moved backwards
            // does not throttle.
            val throttled = count >= 2 ||
                (sameDay && count > 0 && ts - lastAt in 0 until SIX_HOURS)
            val fingerprint = if (throttled) null else recent()
            if (fingerprint == null || fingerprint.isBlank()) {
                val cached = cached()
                state.value = cached.ifEmpty { EXAMPLES }
                return
            }
            // 每日上限按实际调用计：先计数落盘再生成，失败也消耗配额。
            check(prefs.edit().putString("day", today).putInt("count", count + 1)
                .putLong("at", ts).commit())
            val fresh = try {
                clean(generate(fingerprint))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not treated as a failed generation.
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            // An empty or failed result leaves the state and cache untouched, though the quota is
            // already spent.
            if (fresh.isNotEmpty()) {
                check(prefs.edit().putString("questions", JSONArray(fresh).toString()).commit())
                // hasKey is checked again, so a key removed while generate ran shows EXAMPLES
                // instead.
                state.value = if (hasKey()) fresh else EXAMPLES
            }
        } finally {
            gate.unlock()
        }
    }

    // 损坏缓存按无缓存处理。
    private fun cached(): List<String> = runCatching {
        // A missing entry reads as "[]" and yields an empty list.
        clean((JSONArray(prefs.getString("questions", "[]")).let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        }))
    }.getOrDefault(emptyList())

    /**
     * Trims each entry and drops blank ones, entries over 12 code points and entries containing
     * line breaks. Duplicates are then removed and the first four are kept.
     */
    private fun clean(raw: List<String>): List<String> =
        raw.map { it.trim() }
            .filter { it.isNotEmpty()
                && it.codePointCount(0, it.length) <= 12
                && !it.contains('\n') && !it.contains('\r') }
            .distinct().take(4)

    companion object {
        private const val SIX_HOURS = 6L * 60 * 60 * 1000

        // 无密钥或无缓存时的占位问题。
        val EXAMPLES = listOf("今天做了什么？", "最近有哪些待办？")
    }
}
