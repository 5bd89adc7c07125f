package app.garvimex.recurrence

import java.time.LocalDate

/**
 * 把一条 [RecurrenceRule] 在某日、或从某日起的一小段时间里展开成具体日期。纯 Kotlin，
 * 不依赖 Android/存储，便于在 JVM 上纯测。
 *
 * 给定 [rule] 与某个 [date]，规则在该日出现时 [matches] 返回 true，否则 false。
 * 取消(Skipped)/完成(Done) 是这层之上的「该实例的例外」，见 [RecurrenceRepository.setOccurrence]。
 */
object RecurrenceExpansion {

    /** [rule] 是否在 [date] 这天出现，且该天不被 Until 的 endDate / Count 的 maxCount 终止。 */
    fun matches(rule: RecurrenceRule, date: LocalDate): Boolean {
        // 开始日之前不存在
        if (date.isBefore(rule.startDate)) return false
        // Until：过结束日不再出现（含当日之后）
        if (rule.end == RecurrenceEnd.Until && rule.endDate != null &&
            date.isAfter(rule.endDate)
        ) {
            return false
        }
        // This is the ISO numbering, Monday=1 to Sunday=7, so 1..5 means Monday to Friday.
        val dow = date.dayOfWeek.value // Mon=1..Sun=7
        val patternHit = when (rule.type) {
            RecurrenceType.Daily -> true
            RecurrenceType.Weekdays -> dow in 1..5
            RecurrenceType.Weekly -> dow in rule.weekdays
            // 月号缺省按 1 号
            RecurrenceType.Monthly ->
                date.dayOfMonth == (rule.monthDay ?: 1)
        }
        if (!patternHit) return false
        // Count：该天必须落在「第 1..N 次」之内（含当日恰为第 N 次）
        if (rule.end == RecurrenceEnd.Count && rule.maxCount != null) {
            // This rescans every day from startDate, so the cost grows with the rule's age and
            // repeats for each date that expand checks.
            val n = occurrenceNumber(rule, date)
            // When maxCount is null, matches sets no limit at all.
            if (n > rule.maxCount) return false
        }
        return true
    }

    /**
     * 从 [rule] 的 startDate 数到 [date]（含）为止的发生次数；该天本身发生时即它是第几次。
     * 给 Count 规则用；[date] 在开始日之前返回 0。不计 Count 终止。
     */
    fun occurrenceNumber(rule: RecurrenceRule, date: LocalDate): Int {
        if (date.isBefore(rule.startDate)) return 0
        var n = 0
        var d = rule.startDate
        while (!d.isAfter(date)) {
            // This uses the count-free check, because matches calls this method and would
            // otherwise recurse without end.
            if (matchesIgnoringCount(rule, d)) n++
            d = d.plusDays(1)
        }
        return n
    }

    /** 不计 Count 终止、仅看「模式 + 开始/结束日」命中 —— 供 [occurrenceNumber] 累加用。 */
    private fun matchesIgnoringCount(rule: RecurrenceRule, date: LocalDate): Boolean {
        if (date.isBefore(rule.startDate)) return false
        if (rule.end == RecurrenceEnd.Until && rule.endDate != null &&
            date.isAfter(rule.endDate)
        ) {
            return false
        }
        return when (rule.type) {
            RecurrenceType.Daily -> true
            RecurrenceType.Weekdays -> date.dayOfWeek.value in 1..5
            RecurrenceType.Weekly -> date.dayOfWeek.value in rule.weekdays
            RecurrenceType.Monthly ->
                date.dayOfMonth == (rule.monthDay ?: 1)
        }
    }

    /**
     * 把 [rules] 中启用的规则在 [from] 起的连续 [days] 天里展开，剔除被跳过(Skipped)的实例，
     * 返回按 (date, time, ruleId) 升序的发生列表；其余实例带上它在 [exceptions] 里的状态。
     * [exceptions] 是 (ruleId, epochDay) → 状态 的例外表。
     */
    fun expand(
        rules: List<RecurrenceRule>,
        exceptions: Map<Pair<Long, Long>, OccurrenceState>,
        from: LocalDate,
        days: Int = 7,
    ): List<RecurrenceOccurrence> {
        val out = ArrayList<RecurrenceOccurrence>()
        for (i in 0 until days) {
            val date = from.plusDays(i.toLong())
            val epochDay = date.toEpochDay()
            for (rule in rules) {
                if (!rule.enabled) continue
                if (!matches(rule, date)) continue
                val state = exceptions[rule.id to epochDay]
                // Only Skipped is dropped. Done occurrences stay in the list with their state.
                if (state == OccurrenceState.Skipped) continue // 被取消的不出现
                out += RecurrenceOccurrence(
                    ruleId = rule.id,
                    date = date,
                    time = rule.time,
                    title = rule.title,
                    note = rule.note,
                    rule = rule,
                    state = state,
                )
            }
        }
        // The inner loop follows the input rule order, so the result is sorted here. ruleId breaks
        // ties between rules at the same date and time.
        return out.sortedWith(compareBy({ it.date }, { it.time }, { it.ruleId }))
    }
}
