package app.garvimex.ui.today

import app.garvimex.digest.MemoryEvent

/**
 * 「今日节律」卡的数据：按小时的发言 / 媒体分布、各维度合计，再加几条当天的轶事计数。
 */
data class DayRhythm(
    val speechMinutes: Int,
    val events: Int,
    val people: Int,
    val meetings: Int,
    val meetingMinutes: Int,
    val speechByHour: List<Int>,
    val mediaByHour: List<Int>,
    val firstAt: Long,
    val lastAt: Long,
    val longest: Pair<MemoryEvent, Int>?,
    val mediaEvents: Int = 0,
    val withItems: Int = 0,
    val starred: Int = 0,
    val ideas: Int = 0,
)
