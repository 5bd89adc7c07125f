package app.garvimex.push

/**
 * "每天记录"的触发模式。
 */
sealed interface RecordTrigger {

    /** 手动：不自动触发。 */
    data object Manual : RecordTrigger

    /**
     * 改变时：以 [minGapMinutes] 分钟为最小间隔。
     */
    data class OnChange(val minGapMinutes: Int = 30) : RecordTrigger

    /**
     * 定时：每天在指定时刻触发。
     * @param times 当天的时刻列表；可配多个时刻。
     * @param weekdays 限定生效的星期；默认为空集合。
     */
    data class Schedule(
        val times: List<Int>,
        val weekdays: Set<Int> = emptySet()
    ) : RecordTrigger
}
