/*
 * Sends the user's text for a task through one of three paths: append input when the status is
 * waiting_input, create a linked follow-up task when the task is finished, and append input in
 * every other state. Each ApiResult case sets a user-facing notice. Only an Ok result calls
 * refreshNow and reports true. busyTaskId is cleared and onDone is called on every path, including
 * failures.
 */
package app.garvimex.yuban

/**
 * 给任务发送一条消息。
 *
 * - 等输入：追加输入。
 * - 任务已完结：新建一条关联任务，标题 `补充：原标题`，描述含原结果片段 + 用户补充。
 * - 其余状态：追加输入。
 */
internal suspend fun YuBanStore.sendTaskMessageInternal(
    task: TaskItem,
    clean: String,
    onDone: (Boolean) -> Unit
) {
    // Stays false unless the chosen API call returns ApiResult.Ok.
    var ok = false
    when {
        // This status is tested before isFinished, so a task with this status takes this branch
        // whatever isFinished reports.
        task.status == "waiting_input" -> {
            when (val r = api.appendInput(task.id, clean)) {
                is ApiResult.Ok -> { notice = "已回复"; refreshNow(); ok = true }
                ApiResult.NoToken -> notice = "请先在设置里填写令牌"
                is ApiResult.Unauthorized -> notice = "令牌无效或已过期"
                is ApiResult.HttpError -> notice = "回复失败：HTTP ${r.code} ${r.message}"
                is ApiResult.NetworkError -> notice = "回复失败：网络不可用"
            }
        }
        task.isFinished -> {
            // The cap applies after the three-character prefix is added. For example, a
            // 45-character title keeps only its first 37 characters.
            val title = ("补充：" + task.title).take(40)
            // Uses the result if it is non-blank, otherwise the error, otherwise the literal
            // placeholder.
            val resultPart = task.result.takeIf { !it.isNullOrBlank() }
                ?: task.error.takeIf { !it.isNullOrBlank() } ?: "无"
            val desc = "这是对已完成任务「${task.title}」的补充说明（原任务 id：${task.id}）。\n原任务结果：$resultPart\n\n补充说明：$clean"
            when (val r = api.createTask(title, desc)) {
                is ApiResult.Ok -> { notice = "已新建关联任务，可在待办里查看"; refreshNow(); ok = true }
                ApiResult.NoToken -> notice = "请先在设置里填写令牌"
                is ApiResult.Unauthorized -> notice = "令牌无效或已过期"
                is ApiResult.HttpError -> notice = "新建关联任务失败：HTTP ${r.code} ${r.message}"
                is ApiResult.NetworkError -> notice = "新建关联任务失败：网络不可用"
            }
        }
        else -> {
            // Here an HttpError is shown to the user as the server refusing appends in the task's
            // current state.
            when (val r = api.appendInput(task.id, clean)) {
                is ApiResult.Ok -> { notice = "已追加，助手会在这一步之后看到"; refreshNow(); ok = true }
                ApiResult.NoToken -> notice = "请先在设置里填写令牌"
                is ApiResult.Unauthorized -> notice = "令牌无效或已过期"
                is ApiResult.HttpError -> notice = "这个状态下服务端不接受追加（HTTP ${r.code}），等任务暂停或结束后再说"
                is ApiResult.NetworkError -> notice = "追加失败：网络不可用"
            }
        }
    }
    busyTaskId = null
    onDone(ok)
}
