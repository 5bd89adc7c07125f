package app.garvimex.ui.transcript

import androidx.compose.runtime.MutableState

import app.garvimex.privacy.FileCleanupPending

import java.util.concurrent.CancellationException

/**
 * Runs the delete confirm. A pending file cleanup shows its own message, any other failure a
 * generic one; cancellation is passed on. The busy flag is always cleared afterwards.
 */
internal suspend fun confirmDeleteSegments(
    onConfirm: suspend () -> Unit,
    failure: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        onConfirm()
    } catch (e: CancellationException) {
        // Rethrown before the broader Exception catch, which would otherwise turn a cancelled
        // coroutine into a failure message.
        throw e
    } catch (e: Exception) {
        failure.value = if (e is FileCleanupPending) e.message else "删除失败，请重试。"
    } finally {
        busy.value = false
    }
}
