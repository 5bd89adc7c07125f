/*
 * Runs a cloud block under the shared backup lock and returns a Result. Only write calls touch the
 * repository: refresh(true) first, then the error is cleared or set to the failure text, and
 * refresh(false) runs on every exit.
 */
package app.garvimex.backup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun <T> CoroutineScope.cloudOperation(
    readOnly: Boolean,
    repository: AndroidBackupRepository,
    block: () -> T,
): Result<T> = AndroidBackupRepository.gate.withLock {
    if (!readOnly) repository.refresh(true)
    try {
        ensureActive()
        val value = block()
        if (!readOnly) {
            repository.error(null)
        }
        Result.success(value)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        val failure = error.backupError()
        if (!readOnly) {
            repository.error(failure.human)
        }
        Result.failure(failure)
    } finally {
        if (!readOnly) {
            repository.refresh(false)
        }
    }
}
