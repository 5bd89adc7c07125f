/*
 * Parses the input only when the raw string exceeds the budget; after that, size is a running
 * total adjusted by per-event serialization deltas instead of reserializing the root.
 */
package app.garvimex.review

import app.garvimex.digest.LlmInputBudget
import app.garvimex.digest.LlmInputLimitException
import app.garvimex.digest.LlmPreset
import org.json.JSONException
import org.json.JSONObject

/**
 * 生成输入体量守卫。整体装不下时**按确定性压缩阶梯**缩减整份 JSON，只动普通事件
 * （非 starred/非 important，且没有未完成的「待办/约定」项）：
 *   1. 丢普通事件的 points
 *   2. 逐个截断普通事件的 summary
 * 仍装不下时抛 [LlmInputLimitException]。确定性、无模型调用。
 */
object ReviewInputBudget {
    /** 输入可用的字符预算为模型输入上限减去 system 的长度。 */
    @Throws(JSONException::class)
    fun fit(input: String, system: String, preset: LlmPreset): String {
        // If system is longer than the model's input allowance, the budget is negative, so every
        // path ends in the exception.
        val budget = LlmInputBudget.inputChars(preset).toLong() - system.length
        if (input.length <= budget) return input

        val root = JSONObject(input)
        // The flag is added before the first measurement, so its own length counts against the
        // budget.
        root.put("compressed", "内容超出模型容量，部分普通事件省略了细节")
        val events = root.getJSONArray("events").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
            .filter { ev ->
                val items = ev.getJSONArray("items")
                !ev.getBoolean("starred") && !ev.getBoolean("important") &&
                    (0 until items.length()).none {
                        val item = items.getJSONObject(it)
                        item.optString("category") in setOf("待办", "约定") &&
                            item.optString("status") in setOf("Pending", "Accepted")
                    }
            }
        var size = root.toString().length.toLong()

        /** 每消掉一处就量一次——一旦进预算立即停手，压缩幅度永远是装下所需的最小量。 */
        fun shrinkBy(ev: JSONObject, mutate: () -> Unit): Boolean {
            val before = ev.toString().length
            mutate()
            size += ev.toString().length - before
            return size <= budget
        }
        // 1) points
        for (ev in events) if (shrinkBy(ev) { ev.remove("points") }) return root.toString()
        // 2) summary：最后的阶梯，保长度下限，只砍尾部
        for (ev in events) {
            val s = ev.getString("summary")
            if (s.isEmpty()) continue
            // The extra -1 leaves room for the appended ellipsis: a 300-char summary that is 50
            // over budget is cut to 249 chars plus the ellipsis; the 80 floor lets a cut fall
            // short so the loop moves to the next event, and summaries of 80 chars or fewer are
            // skipped.
            var shrinkTo = (s.length - (size - budget) - 1).coerceAtLeast(80).coerceAtMost(s.length.toLong()).toInt()
            if (shrinkTo == s.length) continue
            // 不把代理对从中间切开
            if (shrinkTo > 0 && Character.isHighSurrogate(s[shrinkTo - 1])) shrinkTo--
            if (shrinkBy(ev) { ev.put("summary", s.take(shrinkTo) + "…") })
                return root.toString()
        }
        throw LlmInputLimitException()
    }
}
