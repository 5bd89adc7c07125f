/*
 * Snapshot of local backup settings and status, including folder, retention, last run outcome and
 * folder access.
 */
package app.garvimex.backup

data class LocalBackupState(
    val folder: String?,
    val auto: Boolean,
    val keep: Int,
    val running: Boolean,
    val lastAt: Long?,
    val lastBytes: Long?,
    val count: Int?,
    val lastError: String?,
    val folderAccess: LocalFolderAccess? = null,
    val sessionOnly: Boolean = false,
)
