/*
 * Builds a backup in the workspace. BackupArchive writes the database and content into a zip, and
 * IncrementalBackup.generate then takes the same content directory, zip and timestamp to produce
 * the result.
 */
package app.garvimex.backup

import android.content.Context
import app.garvimex.data.CaptureDatabase
import java.io.File

internal fun generateBackup(
    context: Context,
    database: CaptureDatabase,
    workspace: File,
    passphrase: String?,
    channel: String? = null,
    available: List<RemoteBackup> = emptyList(),
): GeneratedBackup {
    check(workspace.isDirectory || workspace.mkdirs())
    val now = System.currentTimeMillis()
    val zip = File(workspace, "garvimex-backup.zip")
    // mkdirs returns false if content already exists, so this check requires a workspace with no
    // leftover content directory.
    val content = File(workspace, "content").also { check(it.mkdirs()) }
    BackupArchive.create(context, database, content, zip, now)
    return IncrementalBackup.generate(context, workspace, content, zip, now, passphrase, channel, available)
}
