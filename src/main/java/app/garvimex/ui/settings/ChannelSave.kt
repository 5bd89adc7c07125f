/*
 * Saves a push channel and its subscription from the dialog's state holders. It then sets the
 * shown result, clears the busy flag, and closes the dialog only when everything succeeded.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannels
import app.garvimex.push.PushFormat
import app.garvimex.push.PushKind
import app.garvimex.push.PushSubscription

/**
 * 保存渠道及订阅：新建时保存后立即测试一次，编辑时只保存；保存与结果都成功才关闭对话框。
 */
internal suspend fun saveChannel(
    repo: PushChannels,
    ch: PushChannel?,
    values: SnapshotStateMap<String, String>,
    onDismiss: () -> Unit,
    kindState: MutableState<PushKind>,
    nameState: MutableState<String>,
    subState: MutableState<PushSubscription>,
    formatState: MutableState<PushFormat>,
    linkedState: MutableState<Boolean>,
    resultState: MutableState<Result<String>?>,
    busyState: MutableState<Boolean>,
) {
    // ch?.id is null for a new channel.
    val saved = repo.saveWithSubscription(
        ch?.id,
        kindState.value,
        nameState.value.trim(),
        values.toMap(),
        subState.value,
        formatState.value,
        // 联动开关仅对 Markdown 文件夹生效
        kindState.value == PushKind.MarkdownFolder && linkedState.value,
    )
    // A save failure becomes the result. Otherwise, an edited channel gets a fixed message, and a
    // new channel is tested at once with the value the save returned.
    resultState.value = saved.exceptionOrNull()?.let { Result.failure<String>(it) }
        ?: if (ch != null) {
            Result.success("已保存")
        } else {
            repo.test(saved.getOrThrow())
        }
    busyState.value = false
    // If the save succeeds but the first test fails, the dialog stays open.
    if (saved.isSuccess && resultState.value?.isSuccess == true) onDismiss()
}
