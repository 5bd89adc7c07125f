/*
 * Builds the UpdateEngine from this app's installed version code and name, its own APK path and an
 * update work folder, and wires in storage, remote sources and platform. One diagnostics callback
 * is shared by the remote, the backup and the engine, and reschedule passes the daily and preview
 * settings on to UpdateWork.
 */
package app.garvimex.update

import app.garvimex.GarvimexApp
import app.garvimex.backup.BackupRepository
import java.io.File

fun createUpdater(
    app: GarvimexApp,
    backup: BackupRepository,
): UpdateEngine {
    val note: (String) -> Unit = { UpdateDiagnostics.record(app, it) }
    val info = app.packageManager.getPackageInfo(app.packageName, 0)
    return UpdateEngine(
        info.longVersionCode,
        info.versionName ?: "",
        File(app.applicationInfo.sourceDir),
        File(app.filesDir, "update"),
        app.scope,
        AndroidUpdateStore(app),
        UpdateRemote(YUBAN_UPDATE_SOURCES, note),
        AndroidUpdatePlatform(app, PreUpdateBackup(app, app.database, backup, note)),
        note,
        reschedule = { daily, preview ->
            UpdateWork.schedule(app, enabled = daily, preview = preview)
        },
    )
}
