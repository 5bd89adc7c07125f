/*
 * Turns one idea into a remote task: after the busy and token checks it launches a coroutine that
 * marks the idea as syncing, builds a title and prompt, calls createTask, records success in the
 * idea store and shows a toast for each result.
 */
package app.garvimex.yuban

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class IdeaSyncAction(
    private val store: YuBanStore,
    private val context: Context,
    private val scope: CoroutineScope,
    private val syncingId: MutableState<String?>,
    private val idea: IdeaEntry,
    private val ideas: YuBanIdeaStore,
) : () -> Unit {
    override fun invoke() {
        // Returns early while any idea sharing this state is syncing.
        if (syncingId.value != null) return
        if (!store.secure.hasToken()) {
            Toast.makeText(context, "请先在设置里填写令牌", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            syncingId.value = idea.id
            // The title uses the first 16 characters, and blank text falls back to the image
            // label.
            val title = "整理灵感：" + idea.text.take(16).ifBlank { "图片灵感" }
            val content = if (idea.text.isNotBlank()) {
                "我在煜办里记录了一条灵感：\n${idea.text}\n\n请帮我整理成清晰的下一步和待办。"
            } else {
                "我在煜办里记录了一张图片灵感（图片只保存在手机本地）。请先提醒我补充文字，再帮我整理成待办。"
            }
            when (val r = store.api.createTask(title, content)) {
                is ApiResult.Ok -> {
                    ideas.markSynced(idea.id, title)
                    Toast.makeText(context, "已同步成煜办任务", Toast.LENGTH_SHORT).show()
                }
                ApiResult.NoToken -> Toast.makeText(context, "请先在设置里填写令牌", Toast.LENGTH_SHORT).show()
                is ApiResult.Unauthorized -> Toast.makeText(context, "令牌无效或已过期", Toast.LENGTH_SHORT).show()
                is ApiResult.HttpError -> Toast.makeText(context, "同步失败：HTTP ${r.code}", Toast.LENGTH_SHORT).show()
                is ApiResult.NetworkError -> Toast.makeText(context, "同步失败：网络不可用", Toast.LENGTH_SHORT).show()
            }
            // Cleared after any handled result, so later taps are accepted again.
            syncingId.value = null
        }
    }
}
