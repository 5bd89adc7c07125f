/*
 * Bundles a backup file with its name, an at value and a callback that defaults to doing nothing.
 */
package app.garvimex.backup

import java.io.File

data class GeneratedBackup(
    val file: File,
    val name: String,
    val at: Long,
    val committed: () -> Unit = {},
)
