package app.garvimex.digest

/** 手动添加待办 */
interface ManualTodos {
    /** 把手动输入解析成候选卡 */
    suspend fun draft(text: String): TodoDrafts

    /**
     * 保存候选卡；[sourceText] 为原始输入，[fromEventId] 可为空。
     */
    fun add(drafts: List<TodoDraft>, origin: ItemOrigin, sourceText: String?, fromEventId: Long?)
    /**
     * Overload for input not tied to an event; fromEventId stays null.
     */
    fun add(drafts: List<TodoDraft>, origin: ItemOrigin, sourceText: String) =
        add(drafts, origin, sourceText, null)
}
