package app.garvimex.backup

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Members without a body must be implemented; the others have defaults that an implementation may
 * keep.
 */
interface BackupRepository {
    val state: StateFlow<BackupState>

    fun saveCredentials(account: String, appPassword: String)
    fun clearCredentials()

    /** Teste la connexion. Renvoie un message ou l'erreur. */
    suspend fun test(): Result<String>

    fun setEnabled(enabled: Boolean)

    /** Rétention : combien d'archives garder. */
    fun setKeep(count: Int) {}

    /** Lance une sauvegarde. */
    fun backupNow()

    /** Archives présentes sur le serveur. */
    suspend fun remoteBackups(): Result<List<RemoteBackup>> = Result.success(emptyList())

    /** Restaure une archive du serveur. */
    suspend fun restore(name: String, passphrase: String? = null): Result<Unit> = Result.failure(UnsupportedOperationException())

    // ── Sauvegarde automatique locale ──
    val local: StateFlow<LocalBackupState> get() = MutableStateFlow(LocalBackupState(null, false, 7, false, null, null, null, null))
    /**
     * These local-backup members default to doing nothing. The default `local` getter builds a new
     * flow on every read, so without an override it never reflects these calls.
     */
    fun setLocalFolder(tree: Uri) {}
    fun setLocalAuto(enabled: Boolean) {}
    fun setLocalKeep(count: Int) {}
    fun setEncryption(passphrase: String?) {}
    fun backupLocalNow() {}
    /**
     * Without an override this reports success with an empty list, so callers see "no backups"
     * rather than an error, while restoreLocal fails with UnsupportedOperationException.
     */
    suspend fun localBackups(): Result<List<RemoteBackup>> = Result.success(emptyList())
    suspend fun restoreLocal(name: String, passphrase: String? = null): Result<Unit> = Result.failure(UnsupportedOperationException())

    /** Écrit une sauvegarde dans l'archive choisie par l'utilisateur. */
    suspend fun exportTo(target: Uri): Result<Unit> = Result.failure(UnsupportedOperationException())

    /** Restaure depuis une archive fournie par l'utilisateur. */
    suspend fun restoreFrom(source: Uri, passphrase: String? = null): Result<Unit> = Result.failure(UnsupportedOperationException())

    // ── Sauvegarde globale ──
    /** Résumé de ce qui est actuellement sur le serveur. */
    suspend fun cloudSummary(): Result<BackupSummary?> = Result.success(null)

    /** Restaure tout depuis la sauvegarde globale du serveur. */
    suspend fun restoreAllFromCloud(passphrase: String? = null): Result<Unit> = Result.failure(UnsupportedOperationException())

    /** Résumé de la sauvegarde globale locale. */
    suspend fun localSummary(): Result<BackupSummary?> = Result.success(null)

    /** Restaure tout depuis la sauvegarde globale locale. */
    suspend fun restoreAllFromLocal(passphrase: String? = null): Result<Unit> = Result.failure(UnsupportedOperationException())
}
