package app.garvimex.recurrence

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

/**
 * 循环规则的仓库接口 —— 规则的增删改、例外状态、周间视图与概览。
 */
interface RecurrenceRepository {

    /** 全部规则（响应式）。 */
    val rules: Flow<List<RecurrenceRule>>

    /** 从 [from] 起连续 [days] 个日历天的合并循环发生，供周间视图摊平。 */
    fun week(from: LocalDate = LocalDate.now(), days: Int = 7): Flow<List<RecurrenceOccurrence>>

    /**
     * 全部启用的循环规则归纳成的「每条一张卡」概览（见 [RecurrenceDigest]）。
     * [from] 是显示日期：下次发生 / 剩余次数都相对它算。
     */
    fun summaries(from: LocalDate = LocalDate.now()): Flow<List<RecurrenceSummary>>

    /**
     * 清走已过期日的例外 key；返回清走的键数。
     */
    suspend fun pruneExpired(today: LocalDate = LocalDate.now()): Int

    /** 保存一条规则。 */
    fun save(rule: RecurrenceRule)

    /** 删单条规则。 */
    fun delete(id: Long)

    /** 开关一条规则。 */
    fun setEnabled(id: Long, enabled: Boolean)

    /** 设置某条规则在 [date] 那一发的例外状态（见 [RecurrenceOccurrence]）。 */
    fun setOccurrence(ruleId: Long, date: LocalDate, state: OccurrenceState?)

    /** 全量重排循环规则的提醒。 */
    fun scheduleReminders()
}
