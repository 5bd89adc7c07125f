/*
 * Deletes a draft on the server and reflects the result in the caller's Compose state. On success
 * the draft is dropped from the local list and the error and pending-delete state are cleared. On
 * any failure a message is stored in draftsError and shown as a toast, while deletingDraft stays
 * set.
 */
package app.garvimex.yuban

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun deleteDraftAndReport(
    store: YuBanStore,
    draft: DraftItem,
    ctx: Context,
    drafts: MutableState<List<DraftItem>>,
    draftsError: MutableState<String?>,
    deletingDraft: MutableState<DraftItem?>,
    busy: MutableState<Boolean>,
) {
    when (val res = store.api.deleteDraft(draft.id)) {
        is ApiResult.Ok -> {
            // Matches by id, so every entry sharing this draft's id is removed, not only this
            // instance.
            drafts.value = drafts.value.filterNot { it.id == draft.id }
            draftsError.value = null
            deletingDraft.value = null
            ctx.toast("草稿已删除")
        }
        ApiResult.NoToken -> {
            draftsError.value = "还没有填写令牌"
            ctx.toast(draftsError.value.orEmpty())
        }
        is ApiResult.Unauthorized -> {
            draftsError.value = "令牌无效或已过期"
            ctx.toast(draftsError.value.orEmpty())
        }
        is ApiResult.HttpError -> {
            draftsError.value = "删除草稿失败：HTTP ${res.code}"
            ctx.toast(draftsError.value.orEmpty())
        }
        is ApiResult.NetworkError -> {
            draftsError.value = "删除草稿失败：网络不可用"
            ctx.toast(draftsError.value.orEmpty())
        }
    }
    // Runs after every result branch, so busy clears on success and failure alike.
    busy.value = false
}
