/*
 * Describes one remote backup: name, time, size, encryption, and an optional base name.
 */
package app.garvimex.backup

data class RemoteBackup(
    val name: String,
    val at: Long,
    val bytes: Long,
    val encrypted: Boolean,
    val full: Boolean = true,
    val baseName: String? = null,
)
