package app.garvimex.privacy

/** 遗忘结果：实际删除的条目数。 */
data class ForgetResult(
    val segments: Int,
    val lines: Int,
    val events: Int,
    val items: Int,
)
