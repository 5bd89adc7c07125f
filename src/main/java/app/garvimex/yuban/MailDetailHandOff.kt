package app.garvimex.yuban

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Hands the opened mail off as a task whose instruction embeds the mail's sender/recipients/date/subject/body,
 * then refreshes the store on success.
 */
internal suspend fun handOffMailToTask(
    mail: MailItem,
    store: YuBanStore,
    context: Context,
    /** cleared once the request has finished. */
    handingOff: MutableState<Boolean>,
) {
    // The title takes only the first 24 characters of the subject; the instruction below keeps it
    // in full.
    val title = "处理邮件：${mail.subject.take(24)}"
    val instruction = buildString {
        appendLine("请阅读下面这封邮件，提炼要点并给出下一步建议。")
        appendLine("如果需要回复，请先起草回复内容供我确认，不要直接发送邮件。")
        appendLine()
        // Uses sender when from is empty or whitespace-only.
        appendLine("发件人：${mail.from.ifBlank { mail.sender }}")
        appendLine("收件人：${mail.to.joinToString(", ")}")
        appendLine("时间：${mail.date}")
        appendLine("主题：${mail.subject}")
        appendLine()
        // Only the body is capped, at 6000 characters; the header lines are never cut.
        append(mail.body.take(6000)) // cap body
    }
    when (val result = store.api.createTask(title, instruction)) {
        is ApiResult.Ok         -> { toast(context, "已创建任务，可在待办里查看"); store.refresh() }
        ApiResult.NoToken       -> toast(context, "请先在设置里填写令牌")
        is ApiResult.Unauthorized -> toast(context, "令牌无效或已过期")
        is ApiResult.HttpError  -> toast(context, "创建任务失败：HTTP ${result.code}")
        is ApiResult.NetworkError -> toast(context, "创建任务失败：网络不可用")
    }
    // Reset after every result branch, failures included, so another hand-off can start.
    handingOff.value = false
}
