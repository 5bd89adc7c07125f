/*
 * Runs a local backup block under the shared backup lock and returns a Result. Write calls bracket
 * it with refreshLocal(true) and refreshLocal(false), and clear or set the local error; folder
 * operations also track a separate folder error.
 */
package app.garvimex.backup

import java.io.FileNotFoundException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun <T> CoroutineScope.localOperation(
    readOnly: Boolean,
    repository: AndroidBackupRepository,
    block: () -> T,
    folderOperation: Boolean = false,
): Result<T> {
    return AndroidBackupRepository.gate.withLock {
        if (!readOnly) {
            repository.refreshLocal(true)
        }
        try {
            ensureActive()
            val value = block()
            if (folderOperation && !readOnly) {
                repository.folderError(null)
            }
            if (!readOnly) {
                repository.localError(null)
            }
            Result.success(value)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // An existing BackupFailure keeps its message; any other exception maps to a fixed
            // message chosen by its type.
            val failure = error as? BackupFailure
                ?: BackupFailure(
                    when (error) {
                        is SecurityException -> "备份文件夹的授权已失效，请重新授权"
                        is FileNotFoundException -> "本机文件夹无法访问，请重新选择"
                        else -> "本机备份处理失败，请重试"
                    },
                )
            // Folder failures set the folder error and refresh even for read-only calls, unlike
            // the success path, which clears it only for writes.
            if (folderOperation) {
                repository.folderError(failure.human)
                repository.refreshLocal()
            }
            if (!readOnly) {
                repository.localError(failure.human)
            }
            Result.failure(failure)
        } finally {
            if (!readOnly) {
                repository.refreshLocal(false)
            }
        }
    }
}
