/*
 * Sends one bulk action for the task ids, sets notice from the API result, refreshes only on
 * success, then clears bulkBusy and reports success to onDone.
 */
package app.garvimex.yuban

internal suspend fun YuBanStore.bulkTasks(action: String, ids: List<String>, onDone: (Boolean) -> Unit) {
    // Unrecognised actions are still sent to the API; only their label falls back to the generic
    // one.
    val actionLabel = when (action) {
        "approve" -> "审批"
        "complete" -> "完成"
        "cancel" -> "取消"
        "delete" -> "删除"
        else -> "处理"
    }
    var ok = false
    when (val r = api.bulkTasks(ids, action)) {
        is ApiResult.Ok -> {
            ok = true
            val outcome = r.value
            notice = outcome.summary + "（$actionLabel）"
            refreshNow()
        }
        ApiResult.NoToken -> notice = "请先在设置里填写令牌"
        is ApiResult.Unauthorized -> notice = "令牌无效或已过期"
        is ApiResult.HttpError -> notice = "批量$actionLabel 失败：HTTP ${r.code} ${r.message}"
        is ApiResult.NetworkError -> notice = "批量$actionLabel 失败：网络不可用"
    }
    bulkBusy = false
    onDone(ok)
}
