package app.garvimex.recurrence

import java.time.LocalDate

/**
 * 把纯展开函数 [RecurrenceExpansion] 加工成页面要的「每条周期任务的概览」：
 * 下次发生、剩余次数、是否已完成/跳过。无状态纯 Kotlin，零 Android 依赖。
 *
 * 和周间视图（[RecurrenceRepository.week]）的分工：
 *   - 周间视图：把「今天起 N 天」的发生点摊平成 [RecurrenceOccurrence]；窗口窄(默认一周)。
 *   - 本概览：每条规则给**一张卡**，只答「下次什么时候 / 这一发做完没 / 这任务还剩几次」。
 *
 * 「下次日期」从 [today] 起**最多前瞻 [LOOKAHEAD_DAYS] 天**找最近一个不跳过的发生点：
 *   - Daily/Weekdays/Weekly 在一周内必中，400 天上界只是安全网（防规则自相矛盾永远展不出）；
 *   - Monthly 按月号精确匹配，31 号会跳过不足 31 天的月份，400 天(>12 个月)必包含一个目标日；
 *   - Count 规则的「还剩几次」从 [today] 起算：今天那一发发生且还没有例外记录就是 N-序号+1，
 *     否则是 N-序号。
 *
 * 「已完成」看的是 **[today] 这一发有没有被做过**（state == Done）、「今天要跳过」看 Skipped ——
 * **只看今天的事件**。
 */
object RecurrenceDigest {

    /** 找「下一次发生」的前瞻天数。 */
    const val LOOKAHEAD_DAYS = 400

    /**
     * 算出 [rules] 里每条**启用**规则的概览，按「下次什么时候」排（下次时间升序），最近要
     * 发生的排最前；没有锚点时刻的排最后，同刻再按当天时刻（分钟）、规则 id 排。
     * [exceptions] 是同一份例外数据（(ruleId, epochDay) → 状态）；[today] 可注入便于测试。
     */
    fun summarise(
        rules: List<RecurrenceRule>,
        exceptions: Map<Pair<Long, Long>, OccurrenceState> = emptyMap(),
        today: LocalDate = LocalDate.now(),
    ): List<RecurrenceSummary> = rules
        .asSequence()
        .filter { it.enabled }
        .mapNotNull { summary(it, exceptions, today) }
        .sortedWith(
            compareBy(
                { it.anchorMillis() ?: Long.MAX_VALUE },
                { it.rule.timeMinutes },
                { it.rule.id },
            ),
        ).toList()

    /**
     * 单条规则的概览；规则停用，或 [today] 今天不发生、未来也不再发生（过结束日 / 发满 / 写坏）
     * 返回 null。
     *
     * [today] 是本方法的**时间主语**——「下次」从它起算、「今天这条的状态」看的是它那一发，
     * 剩余次数也从它起扣。
     */
    fun summary(
        rule: RecurrenceRule,
        exceptions: Map<Pair<Long, Long>, OccurrenceState> = emptyMap(),
        today: LocalDate = LocalDate.now(),
    ): RecurrenceSummary? {
        // A disabled rule gets no card, even when called directly instead of through summarise.
        if (!rule.enabled) return null

        // 今天那一发的状态：今天不是匹配日时没有「今天那一发」，当然也没完成/跳过。
        val occurrenceToday = exceptions[rule.id to today.toEpochDay()]
        val occursToday = RecurrenceExpansion.matches(rule, today)
        // Built only when the rule fires today, so a Skipped or Done record on a non-matching day
        // never shows up on the card.
        val occurrenceTodayTime = if (occursToday) {
            RecurrenceOccurrence(
                ruleId = rule.id,
                date = today,
                time = rule.time,
                title = rule.title,
                note = rule.note,
                rule = rule,
                state = occurrenceToday,
            )
        } else {
            null
        }

        // This can still return today when today's occurrence has no record, so next may equal
        // today.
        val next = nextDate(rule, exceptions, today)

        // 今天不活（无发生 + 无下一次 = 已过期 / 已发完 / 写坏）→ 不出卡。
        if (occurrenceTodayTime == null && next == null) return null

        // Example: a Count rule with 5 total where today is occurrence 3 with no record gives
        // 5-3+1=3. If today is Done it gives 2. If today is not a match and 3 occurrences have
        // passed, it gives 5-3=2. A null maxCount counts as 0.
        val remaining = if (rule.end == RecurrenceEnd.Count) {
            val total = rule.maxCount ?: 0
            // 今天那一发还没有例外记录时，它仍算在剩余次数里
            val pendingToday = if (occursToday && occurrenceToday == null) 1 else 0
            (total - RecurrenceExpansion.occurrenceNumber(rule, today) + pendingToday).coerceAtLeast(0)
        } else {
            null
        }

        // The state is dropped when today doesn't match, so a stray exception key for today is
        // ignored.
        return RecurrenceSummary(
            rule = rule,
            today = occurrenceTodayTime,
            todayState = if (occursToday) occurrenceToday else null,
            nextDate = next,
            nextTime = if (next != null) rule.time else null,
            remaining = remaining,
        )
    }

    /**
     * 从 [from] 起算的**下一个**未跳过的发生日期，前瞻到 [LOOKAHEAD_DAYS] 天；
     * 规则停用、过结束日，或前瞻窗内都找不到返回 null。未来日期只看跳过；今天(from)那一发
     * 要是标了完成就跳过它继续往后找。
     *
     * [from] 早于规则开始日时，先夹到开始日再找。
     */
    fun nextDate(
        rule: RecurrenceRule,
        exceptions: Map<Pair<Long, Long>, OccurrenceState> = emptyMap(),
        from: LocalDate = LocalDate.now(),
    ): LocalDate? {
        if (!rule.enabled) return null
        // Without this clamp, the lookahead would spend days before startDate, which can never
        // match.
        var date = if (from.isBefore(rule.startDate)) rule.startDate else from
        // There are LOOKAHEAD_DAYS + 1 passes, so both from and from+400 are checked.
        repeat(LOOKAHEAD_DAYS + 1) {
            // 过结束日没有后来的发生——往后只会更远，直接收手
            if (rule.end == RecurrenceEnd.Until &&
                rule.endDate != null &&
                date.isAfter(rule.endDate)
            ) {
                // Every later date is also past endDate, so the scan stops early instead of
                // running all 400 days.
                return null
            }
            if (RecurrenceExpansion.matches(rule, date)) {
                val state = exceptions[rule.id to date.toEpochDay()]
                // Done only hides the occurrence on from itself. A future date already marked Done
                // is still returned as next.
                val isTodayDone = date == from && state == OccurrenceState.Done
                // 跳过的不算下次；[from] 那一发已完成也不算。其余都算上。
                if (state != OccurrenceState.Skipped && !isTodayDone) return date
            }
            date = date.plusDays(1)
        }
        return null
    }

    /**
     * 该清走的例外 key：日期键早于 [today] 的那些(那一发已是历史)。
     */
    fun expiredExceptionDays(
        exceptions: Map<Pair<Long, Long>, OccurrenceState>,
        today: LocalDate = LocalDate.now(),
    ): List<Pair<Long, Long>> =
        exceptions.keys.filter { it.second < today.toEpochDay() }

    /**
     * [exceptions] 去掉过期 key 后的新表。
     */
    fun pruneExceptions(
        exceptions: Map<Pair<Long, Long>, OccurrenceState>,
        today: LocalDate = LocalDate.now(),
    ): Map<Pair<Long, Long>, OccurrenceState> =
        exceptions.filterKeys { it.second >= today.toEpochDay() }
}
