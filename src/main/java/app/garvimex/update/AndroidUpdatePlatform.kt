/*
 * Connects the update flow to Android's package manager. verify reads the signing certificates of
 * the downloaded archive and of the installed app, and validateIdentity compares them as SHA-256
 * hex sets, throwing UpdateFailure on any mismatch. install streams the archive into an installer
 * session, reports the session id through rememberSession, then commits with a broadcast to
 * UpdateInstallReceiver. sessionExists lets a caller check that remembered id later.
 */
package app.garvimex.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import kotlin.io.copyTo
import kotlin.io.use

class AndroidUpdatePlatform(
    private val context: Context,
    private val backup: PreUpdateBackup,
) : UpdatePlatform {
    private val manager get() = context.packageManager

    override fun verify(apk: File, manifest: UpdateManifest) {
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, and that
        // becomes an archive_unreadable failure.
        val archive = manager.getPackageArchiveInfo(
            apk.path,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: throw UpdateFailure("下载的安装包不完整，稍后再试", "archive_unreadable")
        val installed = manager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        validateIdentity(
            context.packageName,
            archive.packageName,
            archive.longVersionCode,
            installed.longVersionCode,
            manifest.versionCode,
            signers(archive),
            signers(installed),
        )
    }

    override suspend fun backup(progress: (String, Float) -> Unit) {
        backup.run(progress)
    }

    override fun canInstall(): Boolean = manager.canRequestPackageInstalls()

    override fun sessionExists(id: Int): Boolean {
        val info = manager.packageInstaller.getSessionInfo(id) ?: return false
        // An unsealed session was never committed, so it is abandoned here and reported as absent.
        if (!info.isSealed) {
            manager.packageInstaller.abandonSession(id)
            return false
        }
        return true
    }

    override fun install(apk: File, rememberSession: (Int) -> Unit) {
        val installer = manager.packageInstaller
        val params = android.content.pm.PackageInstaller.SessionParams(
            android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        )
        params.setAppPackageName(context.packageName)
        params.setSize(apk.length())
        // On Android 12 and later, the update is requested without a confirmation prompt; older
        // releases keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(
                android.content.pm.PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
            )
        }
        val id = installer.createSession(params)
        try {
            // The id is handed out before any bytes are written, so the caller already holds it
            // while the copy runs.
            rememberSession(id)
            installer.openSession(id).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out, 64 * 1024) }
                    // fsync pushes the copied bytes to storage before the stream closes and the
                    // session commits.
                    session.fsync(out)
                }
                val intent = Intent(context, UpdateInstallReceiver::class.java)
                    .setAction("app.garvimex.update.INSTALL_RESULT")
                // On Android 12 and later, FLAG_MUTABLE lets the installer add its result extras
                // to the broadcast intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                // The session id doubles as the request code, so each session gets its own
                // PendingIntent instead of updating another session's.
                val pending = PendingIntent.getBroadcast(context, id, intent, flags)
                session.commit(pending.intentSender)
            }
        } catch (error: Exception) {
            // Any failure abandons the session so no half-written session remains, and an error
            // from abandoning is swallowed so the original error is rethrown.
            runCatching { installer.abandonSession(id) }
            throw error
        }
    }

    override fun notifyAvailable(info: UpdateInfo): Boolean =
        UpdateNotifications.available(context, info)

    override fun dismissNotification() = UpdateNotifications.dismiss(context)

    override fun afterReplacement() = VoiceInputAfterUpdateWork.schedule(context)

    private fun signers(info: PackageInfo): Set<String> {
        // With no signing info the set is empty, and validateIdentity rejects an empty set.
        val signing = info.signingInfo ?: return emptySet()
        return signing.apkContentsSigners.orEmpty().map { certificate ->
            MessageDigest.getInstance("SHA-256")
                .digest(certificate.toByteArray())
                .hex()
        }.toSet()
    }

    // only a higher build that matches the manifest and carries exactly the
    // installed signers may replace this one
    companion object {
        /**
         * [expectedPackage] is this app's own package name
         */
        internal fun validateIdentity(
            expectedPackage: String,
            packageName: String,
            version: Long,
            installed: Long,
            expected: Int,
            newSigners: Set<String>,
            currentSigners: Set<String>,
        ) {
            // For example, installed 41 with archive 42 and manifest 42 passes, while archive 41
            // or manifest 43 fails here.
            if (
                packageName != expectedPackage ||
                version <= installed ||
                version != expected.toLong()
            ) {
                throw UpdateFailure("安装包不适用于煜办，已删除", "package_or_version")
            }
            // Empty sets fail even when both are empty, and the sets must match exactly, so an
            // added or dropped signer is rejected.
            if (newSigners.isEmpty() || currentSigners.isEmpty() || newSigners != currentSigners) {
                throw UpdateFailure("安装包签名不对，已删除", "signature")
            }
        }
    }
}
