/*
 * Exports the backup to target, then sets localMessage to a success text or to the error's
 * message, with a fallback when the error has none.
 */
package app.garvimex.ui.settings

import android.net.Uri

import androidx.compose.runtime.MutableState

import app.garvimex.backup.BackupRepository

internal suspend fun exportLocalBackup(
    repository: BackupRepository,
    target: Uri,
    localMessage: MutableState<String?>,
) {
    localMessage.value = repository.exportTo(target).fold(
        { "已导出" },
        { it.message ?: "没导出成功" },
    )
}
