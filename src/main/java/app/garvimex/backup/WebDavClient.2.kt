package app.garvimex.backup

import java.io.IOException

/**
 * An existing BackupFailure passes through unchanged; only IOException is marked retryable.
 */
internal fun backupError(e: Exception): BackupFailure = when (e) {
    is BackupFailure -> e
    is IOException -> BackupFailure("网络不通", retryable = true)
    else -> BackupFailure("备份处理失败，请重试")
}
