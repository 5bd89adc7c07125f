package app.garvimex.digest

/** 一张待确认的候选卡：手动输入或语音经大模型整理而来。 */
data class TodoDraft(
    val category: String,
    val kind: String?,
    val content: String,
    val dueText: String?,
    val dueAt: Long?,
    val who: String?,
    val strongReminder: Boolean = false,
)
