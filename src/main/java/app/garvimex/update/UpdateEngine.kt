/*
 * Runs an in-app update lifecycle: it checks a remote manifest, downloads a full package or
 * assembles one from a patch, verifies it, backs up, and hands it to the platform installer. Every
 * public action launches on the scope and takes the gate mutex. It then calls restore, and usually
 * discardDisabledPreview, so manifest, patch and state are rebuilt from the store once per process
 * before any work. Results go out through the state flow, while the store keeps the manifest, the
 * ready hash, the install session and user choices so a restart resumes correctly. installResult
 * closes the loop when the platform reports a session's outcome.
 */
package app.garvimex.update

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Implements AppUpdater on top of injected storage, network and platform hooks; the space, clock
 * and reschedule hooks have defaults so callers can replace them.
 */
class UpdateEngine(
    private val versionCode: Long,
    override val currentVersion: String,
    private val installedApk: File,
    private val directory: File,
    private val scope: CoroutineScope,
    private val store: UpdateStore,
    private val remote: UpdateRemote,
    private val platform: UpdatePlatform,
    private val log: (String) -> Unit,
    private val availableSpace: () -> Long = { directory.usableSpace },
    private val now: () -> Long = System::currentTimeMillis,
    private val reschedule: (Boolean, Boolean) -> Unit = { _, _ -> },
) : AppUpdater {
    // Serializes every operation that reads or writes manifest, patch or the update state; Mutex
    // is not reentrant, so code holding it must not call checkNow.
    private val gate = Mutex()
    private val mutable = MutableStateFlow<UpdateState>(UpdateState.Idle)
    override val state = mutable.asStateFlow()
    // Automatic checking stays on unless the stored autoOff value is exactly 1.
    private val auto = MutableStateFlow(store.long("autoOff") != 1L)
    override val autoCheck = auto.asStateFlow()
    private val preview = MutableStateFlow(store.long("previewChannel") == 1L)
    override val previewChannel = preview.asStateFlow()
    // Only valid after restore has run; both fields are read and changed under the gate.
    private var manifest: UpdateManifest? = null
    private var patch: UpdatePatch? = null
    // Makes restore a one-time step; it is set only at the very end, so a restore that throws is
    // retried by the next operation.
    private var restored = false
    private var disabledCleared = false

    // The flag is persisted before the flow changes, and the scheduler receives the current
    // preview choice alongside it.
    override fun setAutoCheck(enabled: Boolean) {
        store.save("autoOff" to if (enabled) 0L else 1L)
        auto.value = enabled
        reschedule(enabled, preview.value)
    }

    // A running build counts as preview purely by this substring in its version name.
    override val isPreviewBuild: Boolean
        get() = "-preview." in currentVersion

    // The check is started after the lock is released because checkNow acquires the same gate
    // itself and would otherwise wait forever.
    override fun setPreviewChannel(enabled: Boolean) {
        store.save("previewChannel" to if (enabled) 1L else 0L)
        preview.value = enabled
        reschedule(auto.value, enabled)
        scope.launch(Dispatchers.IO) {
            gate.withLock {
                restore()
                discardDisabledPreview()
            }
            if (enabled) checkNow()
        }
    }

    // Drops a preview-sourced manifest once the preview channel is off, except while installing,
    // because that install still needs the manifest.
    private fun discardDisabledPreview() {
        val item = manifest
        if (!preview.value && item?.previewSource == true && mutable.value !is UpdateState.Installing) {
            manifest = null
            patch = null
            store.save("manifest" to null, "ready" to null, "manifestPreview" to null)
            mutable.value = UpdateState.Idle
            platform.dismissNotification()
        }
    }

    private fun disableUpdate(manual: Boolean) {
        if (!disabledCleared) {
            disabledCleared = true
            manifest = null
            patch = null
            runCatching { directory.deleteRecursively() }
            store.save(
                "manifest" to null, "ready" to null, "session" to null,
                "manifestPreview" to null, "incremental" to null,
            )
            platform.dismissNotification()
        }
        mutable.value = if (manual) {
            UpdateState.Failed("煜办暂未配置更新源", null)
        } else UpdateState.Idle
    }

    // Throws if no manifest is loaded, so callers check manifest first.
    private fun info() = manifest!!.info(patch)

    // Naming the package by its hash keeps files from different manifests apart.
    private fun apkFile() = File(directory, manifest!!.apk.sha256 + ".apk")

    override fun check(manual: Boolean) {
        scope.launch { checkNow(manual) }
    }

    // Runs on IO under the gate; an Installing state or automatic checking being off ends it early
    // without touching the state.
    suspend fun checkNow(manual: Boolean = false, startup: Boolean = false) = withContext(Dispatchers.IO) {
        gate.withLock {
            restore()
            discardDisabledPreview()
            if (mutable.value is UpdateState.Installing) return@withLock
            if (!manual && !auto.value) return@withLock
            // Example: with a lastCheck 30 minutes old, a startup check on the stable channel
            // returns at once; a negative difference from a clock moved back is outside the range
            // and does not block.
            val last = store.long("lastCheck")
            // Startup checks are throttled to one per hour outside the preview channel.
            if (startup && !preview.value && last > 0L && now() - last in 0 until HOUR) return@withLock
            // Kept so a cancelled check, or a failed automatic one, can put the earlier state
            // back.
            val previous = mutable.value
            mutable.value = UpdateState.Checking
            store.save("lastCheck" to now())
            try {
                val found = remote.check(preview.value)
                // A preview-sourced result is ignored while the preview channel is off.
                if (!preview.value && found.previewSource) {
                    discardDisabledPreview()
                    mutable.value = UpdateState.Idle
                }
                else if (previous is UpdateState.Ready && found.versionCode <= previous.info.versionCode) {
                    mutable.value = previous
                }
                else {
                    // Skipping applies only to automatic checks; with skipVersion 42 an automatic
                    // check that finds 42 is treated as up to date, but a manual one offers it.
                    val skipped = !manual && store.long("skipVersion") >= found.versionCode
                    if (found.newerThan(versionCode) && !skipped) {
                        manifest = found
                        // The patch is chosen against the hash of the APK that is running now.
                        patch = found.patchFor(installedHash())
                        store.save(
                            "manifest" to found.json(),
                            "manifestPreview" to if (found.previewSource) 1L else 0L,
                            "incremental" to if (patch != null) 1L else 0L,
                        )
                        mutable.value = UpdateState.Available(info())
                        notifyOnce()
                    } else {
                        // Reached when nothing newer is found or the version is skipped; any
                        // cached manifest and ready marker are cleared.
                        manifest = null
                        patch = null
                        store.save("manifest" to null, "ready" to null)
                        mutable.value = UpdateState.UpToDate(now())
                    }
                }
            } catch (error: CancellationException) {
                mutable.value = previous
                throw error
            } catch (error: Exception) {
                log("check manual=$manual failure=${reason(error)}")
                // Only manual checks show a failure; automatic ones fall back silently to the
                // previous state.
                mutable.value = if (manual) UpdateState.Failed("连不上更新服务器，稍后再试", manifest?.let { info() })
                else previous
            }
        }
    }

    private fun restore() {
        if (restored) return
        // If the directory can neither be found nor created, check throws and restored stays
        // false.
        val healthy = (directory.isDirectory || directory.mkdirs())
        kotlin.check(healthy)
        val installed = store.long("installedVersion")
        val saved = store.string("manifest")?.let {
            runCatching {
                val parsed = UpdateManifest.parse(it)
                // The preview origin is stored separately, so either that flag or the manifest's
                // own preview flag marks the result as preview.
                parsed.copy(previewSource = store.long("manifestPreview") == 1L || parsed.preview)
            }.getOrNull()
        }
        // A different installed build or an outdated saved manifest invalidates everything cached.
        if ((installed > 0L && installed != versionCode) || (saved != null && !saved.newerThan(versionCode))) {
            // Each file that cannot be deleted throws before the store is cleared, leaving restore
            // to run again later.
            directory.listFiles()?.forEach { kotlin.check(it.deleteRecursively()) }
            store.save("manifest" to null, "ready" to null, "session" to null, "installedHash" to null)
            // Example: recorded 41 and running 42 triggers afterReplacement; recorded 43 and
            // running 42 cleans up without it.
            if (versionCode > installed) platform.afterReplacement()
            log("startup code=$versionCode cleanup=1")
        } else if (saved != null) {
            manifest = saved
            // The patch is rebuilt only if the saved choice was incremental; a fallback to the
            // full package saves incremental as 0.
            patch = if (store.long("incremental") == 1L) saved.patchFor(installedHash()) else null
            mutable.value = UpdateState.Available(info())
            val apk = apkFile()
            // A package counts as ready only if the stored hash matches this manifest and the file
            // still exists, and it is verified again before being trusted.
            if (store.string("ready") == saved.apk.sha256 && apk.isFile) {
                try {
                    verifyReady(apk)
                    val session = store.long("session").toInt()
                    // A positive session the platform still knows means an install is in flight;
                    // otherwise the verified package is Ready.
                    mutable.value = if (session > 0 && platform.sessionExists(session)) {
                        UpdateState.Installing(info(), false)
                    } else UpdateState.Ready(info())
                } catch (error: Exception) {
                    apk.delete()
                    store.save("ready" to null, "session" to null)
                    log("restore failure=${reason(error)}")
                }
            }
        }
        // Written on every first restore so the next launch can detect that a different build was
        // installed.
        store.save("installedVersion" to versionCode)
        restored = true
    }

    // Hashing the APK is cached under its version, path, size and modification time; a change in
    // any of them forces a recompute, and a failed hash returns null without caching.
    private fun installedHash(): String? {
        val identity = "$versionCode:${installedApk.absolutePath}:${installedApk.length()}:${installedApk.lastModified()}"
        if (store.string("hashIdentity") == identity) return store.string("installedHash")
        return try {
            updateSha256(installedApk).also {
                store.save("hashIdentity" to identity, "installedHash" to it)
            }
        } catch (error: Exception) {
            log("installed_hash failure=${reason(error)}")
            null
        }
    }

    override fun download() {
        scope.launch(Dispatchers.IO) {
            gate.withLock {
                restore()
                discardDisabledPreview()
                val item = manifest ?: return@withLock
                // A package that is already Ready or being installed is not downloaded again.
                if (mutable.value is UpdateState.Ready || mutable.value is UpdateState.Installing) return@withLock
                val started = System.nanoTime()
                try {
                    val destination = apkFile()
                    val available = patch
                    if (available == null) {
                        ensureSpace(item.apk.size)
                        fetch(item.apk, destination, incremental = false)
                    } else {
                        // The patch and the assembled APK exist together, so both sizes are
                        // counted: a 50 MB APK with a 10 MB patch needs 60 MB plus margin.
                        ensureSpace(item.apk.size + available.asset.size)
                        val patchFile = File(directory, available.asset.sha256 + ".patch")
                        val work = File(directory, "assembled.part")
                        try {
                            fetch(available.asset, patchFile, incremental = true)
                            mutable.value = UpdateState.Assembling(info())
                            val assemblyStarted = System.nanoTime()
                            try {
                                // The returned value is compared with the manifest's APK hash, so
                                // a wrong assembly never replaces the destination.
                                val actual = Bspatch.apply(installedApk, patchFile, work, item.apk.size)
                                if (actual != item.apk.sha256) throw UpdateFailure("下载的安装包不完整，稍后再试", "assembled_sha256")
                                // The old file is removed first because File.renameTo may fail
                                // when the target exists.
                                kotlin.check(!destination.exists() || destination.delete())
                                kotlin.check(work.renameTo(destination))
                                log("assemble incremental=true bytes=${destination.length()} ms=${elapsed(assemblyStarted)} result=ok")
                            } catch (error: Exception) {
                                log("assemble incremental=true ms=${elapsed(assemblyStarted)} failure=${reason(error)}")
                                throw error
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // The patch could not be used; fall back to the full package.
                            patchFile.delete()
                            work.delete()
                            destination.delete()
                            // Clearing the patch and saving incremental as 0 makes later restores
                            // and logs reflect the full download.
                            patch = null
                            store.save("incremental" to 0L)
                            log("fallback incremental=false failure=${reason(error)}")
                            ensureSpace(item.apk.size)
                            fetch(item.apk, destination, incremental = false)
                        } finally {
                            patchFile.delete()
                            work.delete()
                        }
                    }
                    try {
                        // A package the platform rejects is deleted, so it can never be recorded
                        // as ready.
                        platform.verify(destination, item)
                    } catch (error: Exception) {
                        destination.delete()
                        throw error
                    }
                    // The ready marker is written only after verification; restore and install
                    // both depend on it.
                    store.save("ready" to item.apk.sha256)
                    mutable.value = UpdateState.Ready(info())
                    platform.dismissNotification()
                    log("ready incremental=${patch != null} bytes=${destination.length()} ms=${elapsed(started)} result=ok")
                } catch (error: CancellationException) {
                    // Cancellation returns to Available; fetch starts its progress at whatever
                    // length the destination already has.
                    mutable.value = UpdateState.Available(info())
                    throw error
                } catch (error: Exception) {
                    fail(error, "连不上更新服务器，稍后再试", started)
                }
            }
        }
    }

    // Progress starts at the destination's current length and is updated by each callback from the
    // remote download.
    private fun fetch(asset: UpdateAsset, destination: File, incremental: Boolean) {
        mutable.value = UpdateState.Downloading(info(), destination.length(), asset.size)
        remote.download(asset, manifest!!.versionName, destination, incremental, manifest!!.previewSource) { completed ->
            mutable.value = UpdateState.Downloading(info(), completed, asset.size)
        }
    }

    private fun ensureSpace(bytes: Long) {
        // Keeps a 20% margin on top of the download size.
        val needed = bytes + (bytes + 4) / 5
        val missing = needed - availableSpace()
        if (missing > 0L) {
            // The shortfall is rounded up to whole megabytes, so a 1-byte gap is shown as 1 MB.
            throw UpdateFailure("手机空间不够，还差 ${(missing + 1_048_575) / 1_048_576} MB", "space_short_$missing")
        }
    }

    private fun verifyReady(file: File) {
        val item = manifest!!
        val target = item.apk
        // The size is compared before hashing, so a file of the wrong length is rejected without
        // being read.
        if (
            !file.isFile || file.length() != target.size ||
            updateSha256(file) != target.sha256
        ) throw UpdateFailure("下载的安装包不完整，稍后再试", "ready_sha256")
        platform.verify(file, item)
    }

    override fun install() {
        scope.launch(Dispatchers.IO) {
            gate.withLock {
                restore()
                discardDisabledPreview()
                val item = manifest ?: return@withLock
                // Installation starts only when the ready marker matches the current manifest's
                // package.
                if (mutable.value is UpdateState.Installing || store.string("ready") != item.apk.sha256) return@withLock
                // Without install permission the state stays Ready and nothing is verified or
                // backed up.
                if (!canInstall()) {
                    mutable.value = UpdateState.Ready(info())
                    return@withLock
                }
                val started = System.nanoTime()
                try {
                    try {
                        // The package is checked again just before installing; a failed check
                        // removes it and the ready marker.
                        verifyReady(apkFile())
                    } catch (error: Exception) {
                        apkFile().delete()
                        store.save("ready" to null)
                        throw error
                    }
                    mutable.value = UpdateState.Installing(info(), true, "正在保存本机数据", 0f)
                    try {
                        platform.backup { text, progress -> mutable.value = UpdateState.Installing(info(), true, text, progress) }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A backup failure is wrapped into a user-facing failure, and install is
                        // never called.
                        throw UpdateFailure("更新前备份没成功，没有安装", "backup_" + reason(error))
                    }
                    mutable.value = UpdateState.Installing(info(), false)
                    // The session is stored from the callback so installResult can match the
                    // platform's report, and installStarted lets it log the duration.
                    platform.install(apkFile()) { session ->
                        store.save("session" to session.toLong(), "installStarted" to now())
                    }
                    log("install incremental=${patch != null} bytes=${apkFile().length()} ms=${elapsed(started)} result=submitted")
                } catch (error: CancellationException) {
                    mutable.value = UpdateState.Ready(info())
                    throw error
                } catch (error: Exception) {
                    // Clearing the session makes any late result for the failed attempt get
                    // ignored.
                    store.save("session" to null)
                    fail(error, "系统没能装上：无法启动安装", started)
                }
            }
        }
    }

    // Reports from the platform are applied only when a manifest is loaded and the session equals
    // the stored one; any other report is ignored.
    suspend fun installResult(
        session: Int, success: Boolean = false, cancelled: Boolean = false,
        message: String? = null, diagnosticStatus: Int = 0,
    ) = withContext(Dispatchers.IO) {
        gate.withLock {
            restore()
            discardDisabledPreview()
            if (manifest == null || session.toLong() != store.long("session")) return@withLock
            log("install session=$session status=$diagnosticStatus ms=${now() - store.long("installStarted")} result=${if (success) "success" else if (cancelled) "cancelled" else "failed"}")
            store.save("session" to null)
            mutable.value = when {
                success -> UpdateState.UpToDate(now())
                cancelled -> UpdateState.Ready(info())
                else -> {
                    // Only the first line of the message is used, cut to 160 characters; a null or
                    // blank message falls back to the default text.
                    val detail = message?.lineSequence()?.firstOrNull()?.take(160)?.takeIf(String::isNotBlank) ?: "安装失败"
                    UpdateState.Failed("系统没能装上：$detail", info())
                }
            }
        }
    }

    // Postpones the notification for this version for 24 hours; notifyOnce reads laterVersion and
    // laterUntil.
    override fun later() {
        scope.launch(Dispatchers.IO) {
            gate.withLock {
                restore()
                manifest?.let {
                    store.save("laterVersion" to it.versionCode.toLong(), "laterUntil" to now() + 24 * HOUR)
                }
                platform.dismissNotification()
            }
        }
    }

    // The version is remembered even during an install, but the manifest is kept then because the
    // running install depends on it.
    override fun skip() {
        scope.launch(Dispatchers.IO) {
            gate.withLock {
                restore()
                manifest?.let { store.save("skipVersion" to it.versionCode.toLong()) }
                platform.dismissNotification()
                if (mutable.value !is UpdateState.Installing) {
                    manifest = null
                    patch = null
                    store.save("manifest" to null, "ready" to null, "manifestPreview" to null, "incremental" to null)
                }
                // Only states that offer the skipped version switch to UpToDate; Checking,
                // Downloading and the other states are left as they are.
                if (mutable.value is UpdateState.Available || mutable.value is UpdateState.Failed || mutable.value is UpdateState.Ready) {
                    mutable.value = UpdateState.UpToDate(now())
                }
            }
        }
    }

    override fun canInstall() = platform.canInstall()

    // Notifies at most once per version code: notifiedVersion is saved only when the platform
    // reports the notification as shown, so a failed attempt is retried on the next check.
    private fun notifyOnce() {
        val item = info()
        if (
            store.long("notifiedVersion") < item.versionCode &&
            (store.long("laterVersion") != item.versionCode.toLong() || now() >= store.long("laterUntil")) &&
            platform.notifyAvailable(item)
        ) {
            store.save("notifiedVersion" to item.versionCode.toLong())
        }
    }

    // The message from an UpdateFailure is preferred; any other error shows the given fallback
    // text.
    private fun fail(error: Exception, fallback: String, started: Long) {
        log("update ms=${elapsed(started)} failure=${reason(error)}")
        val visible = (error as? UpdateFailure)?.human ?: fallback
        mutable.value = UpdateState.Failed(visible, manifest?.let { info() })
    }

    companion object {
        /**
         * One hour in milliseconds, used for the startup throttle and the 24-hour postponement.
         */
        private const val HOUR = 3_600_000L
    }
}
