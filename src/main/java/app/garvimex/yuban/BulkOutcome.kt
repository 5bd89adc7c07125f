/*
 * Counts and ids of processed versus skipped items from one bulk operation, plus a display
 * summary.
 */
package app.garvimex.yuban

/** 批量操作结果：处理与跳过的条数及 id。 */
data class BulkOutcome(
    val processed: Int,
    val skipped: Int,
    /** 成功处理的条目 id。 */
    val processedIds: List<String> = emptyList(),
    val skippedIds: List<String> = emptyList(),
) {
    /**
     * The skipped clause is appended only when skipped > 0, so processed 3 and skipped 0 give "已处理
     * 3 条".
     */
    val summary: String
        get() = "已处理 $processed 条" + if (skipped > 0) "，跳过 $skipped 条" else ""
}
