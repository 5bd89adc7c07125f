package app.garvimex.digest

/** [ManualTodos.draft] 的结果；[normalized] 为 false 表示大模型没整理，原文照搬。 */
data class TodoDrafts(
    val drafts: List<TodoDraft>,
    val normalized: Boolean,
)
