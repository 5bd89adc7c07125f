/*
 * Groups backup totals, last upload time and size, and flags for secrets and encryption.
 */
package app.garvimex.backup

data class BackupSummary(
    val days: Int,
    val bytes: Long,
    val lastAt: Long?,
    val lastUploadBytes: Long?,
    val includesSecrets: Boolean,
    val encrypted: Boolean,
)
