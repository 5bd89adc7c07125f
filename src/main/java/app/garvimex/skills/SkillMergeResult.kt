/*
 * Outcome of a merge: the limit is reached with its count, a card was saved, or a card was
 * deleted.
 */
package app.garvimex.skills

/** 合并整理的结果。 */
sealed interface SkillMergeResult {
    /** 当前上限已满。 */
    data class Full(val count: Int) : SkillMergeResult

    /** 已保存一张卡；isNew 区分新建与更新。 */
    data class Saved(val row: SkillCardRow, val isNew: Boolean) : SkillMergeResult

    data object Deleted : SkillMergeResult
}
