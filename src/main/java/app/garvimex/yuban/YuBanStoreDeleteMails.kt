/*
 * Removes mails in batches of ten, trusting per-id results when the server gives them, and builds
 * one notice from the totals.
 */
package app.garvimex.yuban

/** 将邮件移入垃圾箱，10 个一批；进度经 onProgress 回报，结束时调用 onDone(deleted, failed, errors)。 */
internal suspend fun YuBanStore.deleteMails(
    ids: List<String>, onProgress: (Int, Int) -> Unit,
    onDone: (Int, Int, List<String>) -> Unit,
) {
    val errors = mutableListOf<String>()
    var processed = 0
    var failedCount = 0
    var deletedCount = 0

    for (batch in ids.chunked(10)) {
        val r = api.deleteMails(batch)
        if (r !is ApiResult.Ok) {
            // 出错即停止，尚未处理的邮件全部计为失败
            failedCount += ids.size - processed
            errors += when (r) {
                ApiResult.NoToken -> "请先在设置里填写令牌"
                is ApiResult.Unauthorized -> "令牌无效或已过期"
                is ApiResult.HttpError -> "删除邮件失败：HTTP ${r.code}"
                is ApiResult.NetworkError -> "删除邮件失败：网络不可用"
                else -> "删除邮件失败"
            }
            // Progress jumps to complete so callers see the run as finished.
            onProgress(ids.size, ids.size)
            break
        }
        val out = r.value
        // Without per-id results, the deleted count picks ids from the head of the batch: deleted
        // 3 of 10 keeps the first three ids, and a negative count keeps none.
        val deletedIds = if (out.results.isNotEmpty()) {
            out.results.filter { it.ok }.map { it.id }
        } else if (out.deleted >= batch.size) {
            batch
        } else {
            batch.take(out.deleted.coerceAtLeast(0))
        }
        // Only ids confirmed deleted leave the local list.
        removeMails(deletedIds)
        deletedCount += deletedIds.size
        failedCount += batch.size - deletedIds.size
        // Server errors are kept only when this batch had failures.
        if (batch.size - deletedIds.size > 0) errors += out.errors
        processed += batch.size
        onProgress(processed, ids.size)
    }

    notice = when {
        deletedCount > 0 && failedCount > 0 -> "已移入垃圾箱 $deletedCount 封，$failedCount 封失败"
        deletedCount > 0 -> "已移入垃圾箱 $deletedCount 封邮件"
        // When nothing was deleted, the first error, cut to 80 characters, becomes the notice.
        errors.isNotEmpty() -> errors.first().take(80)
        else -> "没有可删除的邮件"
    }
    onDone(deletedCount, failedCount, errors)
}
