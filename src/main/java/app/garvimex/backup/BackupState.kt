/*
 * Holds one snapshot of backup settings and status; every field is read-only, encrypted defaults
 * to false and keep to 7.
 */
package app.garvimex.backup

data class BackupState(
    val enabled: Boolean,
    val account: String?,
    val hasPassword: Boolean,
    val running: Boolean,
    val lastBackupAt: Long?,
    val lastBackupBytes: Long?,
    val remoteCount: Int?,
    val lastError: String?,
    val encrypted: Boolean = false,
    val keep: Int = 7,
)
