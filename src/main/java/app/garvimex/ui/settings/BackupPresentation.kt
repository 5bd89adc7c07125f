/*
 * Chooses which backup success to show and the headline text for the backup's state.
 */
package app.garvimex.ui.settings

import app.garvimex.backup.BackupSummary

fun latestBackupSuccess(summary: BackupSummary?, at: Long?, bytes: Long?): BackupSuccess {
    val latest = summary?.lastAt
    // The summary wins on a tie or when there is no local time: with lastAt 5 and at 3, the result
    // is (5, lastUploadBytes).
    return if (summary != null && latest != null && (at == null || latest >= at)) {
        BackupSuccess(latest, summary.lastUploadBytes)
    } else {
        BackupSuccess(at, bytes)
    }
}

fun backupHeadline(
    local: Boolean,
    configured: Boolean,
    running: Boolean,
    successAt: Long?,
    error: String?,
): String = when {
    running -> "正在备份…"
    successAt != null -> "最近成功备份"
    error != null -> "尚无成功备份"
    configured -> "还没备份过"
    local -> "还没选备份文件夹"
    else -> "还没连接坚果云"
}
