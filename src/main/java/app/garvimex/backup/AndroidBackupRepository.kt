/*
 * Keeps the backup settings in the "backup" preferences and exposes them as two StateFlows, one
 * for cloud and one for local. Each setter writes through save and then rebuilds its flow with
 * refresh or refreshLocal. The running flag is not kept in preferences; callers pass it in.
 * Scheduled and one-off runs are enqueued as unique WorkManager work; BackupWork then calls
 * runBackup or runLocalBackup. Cloud calls go through cloudOperation and local calls through
 * localOperation, each given this repository and a readOnly flag. The companion's gate mutex is
 * shared by every instance.
 */
package app.garvimex.backup

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.garvimex.data.CaptureDatabase
import app.garvimex.diary.DiaryRepository
import app.garvimex.digest.SecretStore
import app.garvimex.getAppName
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Backup to the Nutstore WebDAV account (prefs "backup", app password in a SecretStore) and to a
 * local folder picked through the storage framework. Runs go through [BackupWork]: "backup-now"
 * and "backup-local-now" on request, "backup-daily" and "backup-local-daily" when automatic.
 * A restore is staged and applied by BackupRestore.applyPending on the next start.
 */
class AndroidBackupRepository(
    context: Context,
    internal val database: CaptureDatabase,
    private val config: BackupConfig = BackupConfig(),
    private val diary: DiaryRepository? = null,
    private val files: LocalBackupFiles = LocalBackupFiles(context.applicationContext),
    private val restart: () -> Unit = { BackupRestore.restart(context.applicationContext) },
) : BackupRepository {
    // Holds the application context rather than the one passed in.
    internal val context: Context = context.applicationContext
    internal val prefs = this.context.getSharedPreferences("backup", Context.MODE_PRIVATE)
    private val secrets = SecretStore(this.context, "backup-secrets", "garvimex-backup-aes-v1")
    private val passphrases: BackupPassphrases = SecureBackupPassphrases(this.context)
    // The SupervisorJob keeps one failed launch from cancelling the scope for later launches.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // A getter, so WorkManager is looked up on each use.
    private val work get() = WorkManager.getInstance(context)
    // Applied only to cloud requests; local runs have no constraints.
    private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    private val mutableState = MutableStateFlow(read(false))
    override val state: StateFlow<BackupState> = mutableState.asStateFlow()
    private val mutableLocal = MutableStateFlow(readLocal(false))
    override val local: StateFlow<LocalBackupState> = mutableLocal.asStateFlow()

    // Keys that were never written become null, which separates "never backed up" from zero. keep
    // defaults to 7.
    private fun read(running: Boolean) = BackupState(
        enabled = prefs.getBoolean("enabled", false),
        account = prefs.getString("account", null),
        hasPassword = secrets.has("password"),
        running = running,
        lastBackupAt = prefs.long("lastAt"),
        lastBackupBytes = prefs.long("lastBytes"),
        remoteCount = if (prefs.contains("count")) prefs.getInt("count", 0) else null,
        lastError = prefs.getString("error", null),
        encrypted = passphrases.has(),
        keep = prefs.getInt("keep", 7),
    )

    // The folder name shows only while a tree URI is stored. folderError takes precedence over
    // localError.
    private fun readLocal(running: Boolean): LocalBackupState {
        val tree = tree()
        return LocalBackupState(
            folder = tree?.let { prefs.getString("localFolder", null) },
            auto = prefs.getBoolean("localAuto", false),
            keep = prefs.getInt("localKeep", 7),
            running = running,
            lastAt = prefs.long("localLastAt"),
            lastBytes = prefs.long("localLastBytes"),
            count = if (prefs.contains("localCount")) prefs.getInt("localCount", 0) else null,
            lastError = prefs.getString("folderError", null) ?: prefs.getString("localError", null),
            folderAccess = tree?.let(files::status),
            sessionOnly = tree?.let(files::sessionOnly) ?: false,
        )
    }

    // Returns null rather than 0 when the key is absent.
    private fun android.content.SharedPreferences.long(key: String) = if (contains(key)) getLong(key, 0) else null
    private fun tree(): Uri? = prefs.getString("localTree", null)?.let(Uri::parse)
    private fun requireTree(): Uri = tree() ?: throw BackupFailure("还没选择备份文件夹")
    // A null value removes the key. A type other than Boolean, Int or Long is stored through
    // toString.
    private fun save(vararg values: Pair<String, Any?>) {
        val edit = prefs.edit()
        values.forEach { (key, value) ->
            when (value) {
                null -> edit.remove(key)
                is Boolean -> edit.putBoolean(key, value)
                is Int -> edit.putInt(key, value)
                is Long -> edit.putLong(key, value)
                else -> edit.putString(key, value.toString())
            }
        }
        // commit writes synchronously; if it returns false, check throws IllegalStateException.
        check(edit.commit())
    }

    // running must be supplied because preferences do not hold it.
    internal fun refresh(running: Boolean) { mutableState.value = read(running) }
    // By default keeps the current running flag.
    internal fun refreshLocal(running: Boolean = local.value.running) { mutableLocal.value = readLocal(running) }
    internal fun error(message: String?) = save("error" to message)
    internal fun localError(message: String?) = save("localError" to message)
    internal fun folderError(message: String?) = save("folderError" to message)
    internal fun backupPassphrase(): String? = passphrases.read()

    // Throws BackupFailure unless both the account and the stored password exist.
    internal fun client(): WebDavClient {
        val account = prefs.getString("account", null)
        val password = secrets.read("password")
        if (account == null || password == null) throw BackupFailure("还没连接坚果云")
        return WebDavClient(config, getAppName(context), account, password)
    }

    /** The connected account for push channels that reuse it; null until a password is saved. */
    fun pushCredentials(): Map<String, String>? {
        val account = prefs.getString("account", null) ?: return null
        val password = secrets.read("password") ?: return null
        return mapOf("url" to config.endpoint, "account" to account, "password" to password)
    }

    /** Uploads yesterday's and today's diary when diary cloud sync is on; a failure only logs. */
    internal suspend fun syncDiary(client: WebDavClient) {
        // Returns without uploading when no diary repository was given or its cloud sync is off.
        val source = diary?.takeIf { it.cloudSync.value } ?: return
        val today = LocalDate.now()
        try {
            // One upload per day, yesterday first, so a failure on yesterday skips today.
            listOf(today.minusDays(1), today).forEach { client.uploadDiary(it, source.markdown(it, it, false)) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("GarvimexBackup", "日记同步失败: ${error.javaClass.simpleName}")
        }
    }

    override fun saveCredentials(account: String, appPassword: String) {
        // The password goes to the SecretStore; the account and a cleared error go to preferences.
        secrets.write("password", appPassword)
        save("account" to account, "error" to null)
        refresh(state.value.running)
    }

    override fun clearCredentials() {
        secrets.remove("password")
        // Also turns automatic cloud backup off and cancels its daily work.
        save("account" to null, "enabled" to false, "error" to null)
        work.cancelUniqueWork(DAILY)
        refresh(state.value.running)
    }

    override suspend fun test(): Result<String> = withContext(Dispatchers.IO) {
        cloudOperation(readOnly = true, this@AndroidBackupRepository, { client().testWrite(); "连接正常，可以备份" })
    }

    override fun setEnabled(enabled: Boolean) {
        save("enabled" to enabled)
        // Enqueues the daily work when enabled and cancels it when disabled.
        schedule(DAILY, enabled, local = false)
        refresh(state.value.running)
    }

    override fun setKeep(count: Int) {
        // Throws IllegalArgumentException for any count outside 1, 3, 7 or 30.
        require(count in KEEP)
        save("keep" to count)
        refresh(state.value.running)
    }

    override fun backupNow() = now(NOW, local = false)

    override suspend fun remoteBackups(): Result<List<RemoteBackup>> = withContext(Dispatchers.IO) {
        cloudOperation(readOnly = true, this@AndroidBackupRepository, {
            // History volumes and whole backups form one list: newest first, and equal times are
            // ordered by name descending.
            val client = client()
            (HistoryVolumes.list(client.volumes()) + client.backups())
                .sortedWith(compareByDescending<RemoteBackup> { it.at }.thenByDescending { it.name })
        })
    }

    override suspend fun restore(name: String, passphrase: String?): Result<Unit> = withContext(Dispatchers.IO) {
        cloudOperation(readOnly = false, this@AndroidBackupRepository, {
            val client = client()
            // historyPath picks the volume restore or the whole-archive restore from the name
            // alone.
            if (historyPath(name)) {
                BackupRestore.restoreVolumes(
                    context, client.volumes(), database, backupPassphrase(), passphrase,
                    RestoreVolumesCloseDatabase(database), restart, name,
                )
            } else {
                BackupRestore.restore(context, client, name, database, backupPassphrase(), passphrase, RestoreCloseDatabase(database), restart)
            }
        })
    }

    override suspend fun cloudSummary(): Result<BackupSummary?> = withContext(Dispatchers.IO) {
        cloudOperation(readOnly = true, this@AndroidBackupRepository, {
            // A unique scratch folder that is removed in finally whether the summary succeeds or
            // fails.
            val work = File(context.cacheDir, "backup-summary-${UUID.randomUUID()}")
            try { HistoryVolumes.summary(client().volumes(), work, backupPassphrase()) } finally { work.deleteRecursively() }
        })
    }

    override fun setLocalFolder(tree: Uri) {
        // Returns at once; the folder is checked and saved in the background.
        scope.launch {
            localOperation(readOnly = false, this@AndroidBackupRepository, {
                val name = files.select(tree)
                // The tree URI and its display name are saved together, in one commit.
                save("localTree" to tree.toString(), "localFolder" to name)
            }, folderOperation = true)
        }
    }

    override fun setLocalAuto(enabled: Boolean) {
        save("localAuto" to enabled)
        schedule(LOCAL_DAILY, enabled, local = true)
        refreshLocal()
    }

    override fun setLocalKeep(count: Int) {
        require(count in KEEP)
        save("localKeep" to count)
        refreshLocal()
    }

    override fun setEncryption(passphrase: String?) {
        // A blank passphrase is stored as null.
        passphrases.write(passphrase?.takeIf { it.isNotBlank() })
        // Deltas must not rest on a base written under another passphrase.
        save("base-cloud" to null, "base-local" to null)
        refresh(state.value.running)
    }

    override fun backupLocalNow() = now(LOCAL_NOW, local = true)

    override suspend fun localBackups(): Result<List<RemoteBackup>> = withContext(Dispatchers.IO) {
        localOperation(readOnly = true, this@AndroidBackupRepository, { files.list(requireTree()) }, folderOperation = true)
    }

    override suspend fun restoreLocal(name: String, passphrase: String?): Result<Unit> = withContext(Dispatchers.IO) {
        localOperation(readOnly = false, this@AndroidBackupRepository, {
            val tree = requireTree()
            // The archive is copied to a unique cache file and deleted in finally, even if the
            // restore throws.
            val source = File(context.cacheDir, "garvimex-restore-${UUID.randomUUID()}.download")
            try {
                files.read(files.source(tree, name), source)
                BackupRestore.restoreFile(
                    context, source, database, backupPassphrase(), passphrase, RestoreCloseDatabase(database), restart,
                    fetchBase = { base, target -> files.read(files.source(tree, base), target) },
                    expectedName = name,
                )
            } finally {
                source.delete()
            }
        })
    }

    override suspend fun exportTo(target: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        localOperation(readOnly = true, this@AndroidBackupRepository, {
            val workspace = File(context.cacheDir, "backup-export-${UUID.randomUUID()}")
            try {
                // The archive is generated in a cache workspace and then copied to the chosen
                // target.
                files.export(generateBackup(context, database, workspace, backupPassphrase()).file, target)
            } finally {
                workspace.deleteRecursively()
            }
        })
    }

    /** The cloud run of [BackupWork]; true asks for a retry. */
    suspend fun runBackup(periodic: Boolean): Boolean = withContext(Dispatchers.IO) {
        runBackup(periodic, this@AndroidBackupRepository)
    }

    /** The local-folder run of [BackupWork]: a full or delta archive, then keep-N; true asks for a retry. */
    suspend fun runLocalBackup(periodic: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Periodic runs stop without a retry once automatic local backup is off.
        if (periodic && !prefs.getBoolean("localAuto", false)) return@withContext false
        val result = localOperation(readOnly = false, this@AndroidBackupRepository, {
            val tree = requireTree()
            val workspace = File(context.cacheDir, "local-backup-${UUID.randomUUID()}")
            try {
                // The folder's current list is passed along with the "local" tag.
                val generated = generateBackup(context, database, workspace, backupPassphrase(), "local", files.list(tree))
                files.write(tree, generated)
                // Marked committed only after the archive has been written to the folder.
                generated.committed()
                // Keeps the newest localKeep archives and returns how many remain, which becomes
                // localCount.
                val count = files.retain(tree, prefs.getInt("localKeep", 7))
                save("localLastAt" to generated.at, "localLastBytes" to generated.file.length(), "localCount" to count)
            } finally {
                workspace.deleteRecursively()
            }
        })
        (result.exceptionOrNull() as? BackupFailure)?.retryable == true
    }

    private fun now(name: String, local: Boolean) {
        // The periodic flag is false here, so runLocalBackup does not check localAuto for
        // on-request runs.
        val request = OneTimeWorkRequestBuilder<BackupWork>()
            .setInputData(workDataOf("local" to local, "periodic" to false))
            .apply { if (!local) setConstraints(network) }
            .build()
        // KEEP lets a run already under way finish instead of starting a second one.
        work.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
    }

    private fun schedule(name: String, enabled: Boolean, local: Boolean) {
        if (!enabled) {
            work.cancelUniqueWork(name)
            return
        }
        // Repeats daily; periodic = true lets runLocalBackup stop once automatic local backup is
        // turned off.
        val request = PeriodicWorkRequestBuilder<BackupWork>(1, TimeUnit.DAYS)
            .setInputData(workDataOf("local" to local, "periodic" to true))
            .apply { if (!local) setConstraints(network) }
            .build()
        // KEEP leaves an existing schedule in place, so enabling again does not reset its timing.
        work.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    companion object {
        /** One backup or restore at a time, cloud and local alike. */
        val gate = Mutex()
        /**
         * The only keep counts the setters accept.
         */
        internal val KEEP = setOf(1, 3, 7, 30)
        private const val NOW = "backup-now"
        private const val LOCAL_NOW = "backup-local-now"
        private const val DAILY = "backup-daily"
        private const val LOCAL_DAILY = "backup-local-daily"
    }
}
