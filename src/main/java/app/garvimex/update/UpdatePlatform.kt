/*
 * Declares the device operations the update flow relies on: install permission, backup with
 * progress, verification, installation with session tracking, and notifications.
 */
package app.garvimex.update

import java.io.File

interface UpdatePlatform {
    fun canInstall(): Boolean

    suspend fun backup(progress: (String, Float) -> Unit)

    fun verify(apk: File, manifest: UpdateManifest)

    fun install(apk: File, rememberSession: (Int) -> Unit)

    fun sessionExists(id: Int): Boolean

    fun afterReplacement()

    fun notifyAvailable(info: UpdateInfo): Boolean

    fun dismissNotification()
}
