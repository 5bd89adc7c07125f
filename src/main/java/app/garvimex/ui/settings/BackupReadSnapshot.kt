/*
 * Keeps the last successful summary and backup list; failed results are ignored, so the data read
 * earlier stays in place.
 */
package app.garvimex.ui.settings

import app.garvimex.backup.BackupSummary
import app.garvimex.backup.RemoteBackup

/** Last successfully read backup summary and backup list. */
class BackupReadSnapshot {
    var summary: BackupSummary? = null
        private set
    var backups: Result<List<RemoteBackup>>? = null
        private set

    fun acceptSummary(result: Result<BackupSummary>) {
        result.onSuccess { summary = it }
    }

    fun acceptBackups(result: Result<List<RemoteBackup>>) {
        // This stores the whole Result, and here that Result is always a success.
        result.onSuccess { backups = result }
    }
}
