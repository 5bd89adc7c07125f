/*
 * Deletes the given events one by one through the privacy layer, reporting progress and keeping
 * the failures so the UI can retry only those.
 */
package app.garvimex.ui.today

import androidx.compose.runtime.MutableState
import app.garvimex.AppGraph
import app.garvimex.privacy.FileCleanupPending
import java.util.concurrent.CancellationException

internal suspend fun batchDelete(
    ids: List<Long>,
    selection: TimelineSelection,
    deleteProgress: MutableState<Int?>,
    batchDeleting: MutableState<List<Long>?>,
    deleteError: MutableState<String?>,
) {
    val failed = mutableListOf<Long>()
    var filePending = false
    ids.forEachIndexed { at, id ->
        try {
            // If privacy is not ready, the check throws, and the id is counted as failed rather
            // than ending the batch.
            check(AppGraph.isPrivacyReady) { "Check failed." }
            AppGraph.privacy.forgetEvent(id)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the loop instead of being counted as a failed
            // id.
            throw e
        } catch (e: Exception) {
            failed += id
            if (e is FileCleanupPending) filePending = true
        }
        // Progress counts processed ids, failed or not; for example, finishing the third of five
        // ids sets 3.
        deleteProgress.value = at + 1
    }
    deleteProgress.value = null
    if (failed.isEmpty()) {
        batchDeleting.value = null
        selection.exit()
    } else {
        // Only the failed ids stay in the batch for a retry.
        batchDeleting.value = failed
        deleteError.value = if (filePending) {
            "部分记录已删除，但录音文件尚未清理，将自动重试。也可点下方按钮重试。"
        } else {
            "${ids.size - failed.size} 件已删除，${failed.size} 件失败，请重试。"
        }
    }
}
