package app.garvimex.skills

import java.time.LocalDate

/**
 * 一张 Skill 卡片。
 */
data class SkillCard(
    val id: Long,
    val skillId: String,
    val skillName: String,
    val icon: String,
    val date: LocalDate,
    /** 卡片的时间点。 */
    val at: Long,
    /** 有区间的卡片的结束时间，没有区间时为 null。 */
    val endAt: Long?,
    val title: String,
    val summary: String,
    /** [values] 的 key 指向这里的 key。 */
    val fields: List<SkillField>,
    val values: Map<String, FieldValue>,
    val evidenceLineIds: List<Long>,
    val generatedAt: Long,
    /** true = 手动新增的卡片。 */
    val manual: Boolean,
)
