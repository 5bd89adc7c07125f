/*
 * Drives UpdateEngine end to end against a MockWebServer that builds the manifest fresh for each
 * request, serves a full APK and a BSDIFF40 patch from the in-memory files map, and logs every
 * requested name in order. A RecordingPlatform stands in for the device side: it counts
 * verifications, records backup and install calls, and collects notified version codes. The clock
 * field feeds the engine's time source, so a test can jump ahead. Each test checks first, then
 * downloads and waits for a settled state, or installs, or answers later or skip. A second engine
 * over the same store and directory plays the app after a restart.
 */
package app.garvimex.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update engine against an update server on this machine: check, full or patch download, install, later/skip. */
@RunWith(RobolectricTestRunner::class)
class UpdateEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The installed package is 70,000 bytes, each holding i*7 truncated to a byte, so the content
     * is fixed and not uniform.
     */
    private val oldApk = ByteArray(70_000) { (it * 7).toByte() }
    /**
     * Adds 1 at every 100th index (0, 100, …, 69,900), so 700 bytes change while the size stays
     * 70,000, which is the same length the patch builder needs.
     */
    private val newApk = oldApk.copyOf().also { for (i in 0 until it.size step 100) it[i] = (it[i] + 1).toByte() }
    /**
     * Handed to the engine as the current package, and patches are applied on top of it.
     */
    private val installed = File(context.filesDir, "base.apk").apply { writeBytes(oldApk) }
    /**
     * Mutable so a test can swap the patch. asset() reads sizes and hashes from this map at
     * request time, so the manifest always describes the bytes actually served.
     */
    private val files = mutableMapOf("app-41.apk" to newApk, "app-40-41.patch" to patch(oldApk, newApk))
    /**
     * When true, the manifest's patches array carries the one patch entry; otherwise it is empty.
     */
    private var withPatch = false
    /**
     * Order of names the server received; the server thread appends under the list's lock.
     */
    private val requested = mutableListOf<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A request for "/yuban/app-41.apk" becomes "app-41.apk".
                val name = request.path!!.removePrefix("/yuban/")
                synchronized(requested) { requested += name }
                // Built per request, so withPatch and files changes made after construction still
                // reach the engine.
                if (name == "update.json") return MockResponse().setBody(manifest())
                // Any name not in files gets a 404.
                return files[name]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    /**
     * Returned by the engine's now; adding to it moves time past the later window without waiting.
     */
    private var clock = 1_700_000_000_000L
    private val platform = RecordingPlatform()
    /**
     * Built once per test with the shared platform and store; newEngine() makes the restarted one.
     */
    private val engine = newEngine()

    /** An engine over the app's update store; a second one is the app after a restart. */
    private fun newEngine() = UpdateEngine(
        40, "1.4", installed, File(context.filesDir, "update"), CoroutineScope(SupervisorJob() + Dispatchers.IO),
        AndroidUpdateStore(context),
        UpdateRemote(listOf(UpdateSource("test", server.url("/yuban/update.json").toString()) { _, file -> server.url("/yuban/$file").toString() })),
        platform, {}, now = { clock },
    )

    @After
    fun stop() = server.shutdown()

    /**
     * Offers versionCode 41 over the installed 40. The patch entry adds fromSha256 of oldApk, so
     * the engine can tell whether the patch applies to its installed file.
     */
    private fun manifest() = JSONObject()
        .put("versionCode", 41).put("versionName", "1.5").put("notes", "修复录音中断")
        .put("apk", asset("app-41.apk"))
        .put("patches", JSONArray().apply { if (withPatch) put(asset("app-40-41.patch").put("fromSha256", sha(oldApk))) })
        .toString()

    /**
     * Describes a served file by name, SHA-256 and byte size, all taken from files when the
     * manifest is built.
     */
    private fun asset(name: String) = JSONObject().put("file", name).put("sha256", sha(files.getValue(name))).put("size", files.getValue(name).size)

    /**
     * Suspends until engine.state emits a state matching done; after 10 s withTimeout throws
     * TimeoutCancellationException and the test fails.
     */
    private suspend fun await(done: (UpdateState) -> Boolean) = withTimeout(10_000) { engine.state.first(done) }
    /**
     * Ready and Failed are the two states a download ends in.
     */
    private suspend fun settled() = await { it is UpdateState.Ready || it is UpdateState.Failed }
    /**
     * Polls a fresh AndroidUpdateStore every 10 ms until key holds value, for writes the engine
     * makes in the background.
     */
    private suspend fun stored(key: String, value: Long) = withTimeout(10_000) {
        while (AndroidUpdateStore(context).long(key) != value) delay(10)
    }

    @Test
    fun checksThenDownloadsTheFullPackageAndVerifiesIt() = runBlocking {
        // The next line reads state at once, so the check has finished by the time this returns.
        engine.checkNow(manual = true)
        val info = (engine.state.value as UpdateState.Available).info
        // downloadBytes is the full APK size, because the manifest offers no patch here.
        assertEquals(UpdateInfo(41, "1.5", "修复录音中断", newApk.size.toLong(), incremental = false, preview = false), info)
        assertEquals(listOf(41), platform.notified)
        engine.download()
        assertEquals(UpdateState.Ready(info), settled())
        // The verified package is kept under update/ and named by its own SHA-256.
        assertTrue(File(context.filesDir, "update/${sha(newApk)}.apk").readBytes().contentEquals(newApk))
        assertEquals(1, platform.verified)
        // Exactly two requests: the manifest, then the full package.
        assertEquals(listOf("update.json", "app-41.apk"), requested)
    }

    @Test
    fun aDownloadedUpdateIsStillReadyAfterARestart() = runBlocking {
        engine.checkNow(manual = true)
        engine.download()
        val ready = settled()
        val restarted = newEngine()
        // The startup check of a new engine over the same store and files must restore Ready
        // without downloading again.
        restarted.checkNow(startup = true)
        assertEquals(ready, restarted.state.value)
    }

    @Test
    fun aMatchingPatchIsAssembledFromTheInstalledPackage() = runBlocking {
        withPatch = true
        engine.checkNow(manual = true)
        val info = (engine.state.value as UpdateState.Available).info
        // With a patch offered, the download size shown is the patch's size, not the APK's.
        assertTrue(info.incremental && info.downloadBytes == files.getValue("app-40-41.patch").size.toLong())
        engine.download()
        assertTrue(settled() is UpdateState.Ready)
        assertTrue(File(context.filesDir, "update/${sha(newApk)}.apk").readBytes().contentEquals(newApk))
        // The full APK is never fetched, so the new package came from oldApk plus the patch.
        assertEquals(listOf("update.json", "app-40-41.patch"), requested)
    }

    @Test
    fun aBrokenPatchFallsBackToTheFullPackage() = runBlocking {
        withPatch = true
        // This patch turns oldApk into oldApk. The manifest still lists the hash of the patch as
        // served, so the download checks out, but the result does not match the 41 package.
        files["app-40-41.patch"] = patch(oldApk, oldApk)
        engine.checkNow(manual = true)
        engine.download()
        assertTrue(settled() is UpdateState.Ready)
        // The patch is tried first and the full APK follows, and the run still ends Ready.
        assertEquals(listOf("update.json", "app-40-41.patch", "app-41.apk"), requested)
    }

    @Test
    fun installBacksUpFirstAndTheInstallerResultEndsIt() = runBlocking {
        engine.checkNow(manual = true)
        engine.download()
        settled()
        engine.install()
        // install runs in the background; session 7 is what RecordingPlatform hands to
        // rememberSession.
        stored("session", 7)
        // The backup must run before the installer is called.
        assertEquals(listOf("backup", "install"), platform.calls)
        // A result for another session id is ignored, so the state stays Installing.
        engine.installResult(session = 99, success = false)
        assertTrue(engine.state.value is UpdateState.Installing)
        // Only the result for the remembered session, with success, ends in UpToDate.
        engine.installResult(session = 7, success = true)
        assertTrue(engine.state.value is UpdateState.UpToDate)
    }

    @Test
    fun aFailedPreUpdateBackupInstallsNothing() = runBlocking {
        platform.backupFails = true
        engine.checkNow(manual = true)
        engine.download()
        settled()
        engine.install()
        // The backup's exception becomes Failed with the engine's own message.
        assertEquals("更新前备份没成功，没有安装", (await { it is UpdateState.Failed } as UpdateState.Failed).message)
        // Install was never called after the failed backup.
        assertEquals(listOf("backup"), platform.calls)
    }

    @Test
    fun laterSilencesForADayAndSkipHidesTheVersionFromBackgroundChecks() = runBlocking {
        // The notification could not be shown, so later is what keeps the next checks quiet.
        platform.shown = false
        // notifyAvailable returns false, as if no notification could be shown.
        engine.checkNow(manual = true)
        engine.later()
        // later() persists in the background; waiting for laterVersion 41 keeps the next check
        // from racing it.
        stored("laterVersion", 41)
        // A background check inside the later window does not notify again.
        engine.checkNow()
        assertEquals(listOf(41), platform.notified)
        // 25 hours on is past the one-day window, so the next background check notifies 41 a
        // second time.
        clock += 25 * 3_600_000L
        engine.checkNow()
        assertEquals(listOf(41, 41), platform.notified)
        engine.skip()
        await { it is UpdateState.UpToDate }
        // A background check leaves a skipped version as UpToDate.
        engine.checkNow()
        assertTrue(engine.state.value is UpdateState.UpToDate)
        // A manual check still offers the skipped version.
        engine.checkNow(manual = true)
        assertTrue(engine.state.value is UpdateState.Available)
    }

    @Test
    fun aSkippedVersionIsNotOfferedAgainAfterARestart() = runBlocking {
        engine.checkNow(manual = true)
        engine.skip()
        await { it is UpdateState.UpToDate }
        val restarted = newEngine()
        restarted.checkNow(startup = true)
        // After a restart, the startup check treats the stored skipped version as nothing to show
        // and leaves Idle.
        assertEquals(UpdateState.Idle, restarted.state.value)
    }

    @Test
    fun onlyTheNextBuildWithTheSameSignersPasses() {
        // Returns null when validateIdentity passes, or else the reason of the UpdateFailure it
        // throws; any other exception type fails the cast.
        fun identity(pkg: String = context.packageName, version: Long = 41, signers: Set<String> = setOf("a")) =
            runCatching { AndroidUpdatePlatform.validateIdentity(context.packageName, pkg, version, 40, 41, signers, setOf("a")) }
                .exceptionOrNull()?.let { (it as UpdateFailure).reason }
        assertEquals(null, identity())
        assertEquals("package_or_version", identity(pkg = "other.app"))
        // 42 is newer than 41 but still fails, so only the exact expected build passes.
        assertEquals("package_or_version", identity(version = 42))
        assertEquals("signature", identity(signers = setOf("b")))
        // An empty signer set fails as well, so a package with no signers is not accepted.
        assertEquals("signature", identity(signers = emptySet()))
    }

    private class RecordingPlatform : UpdatePlatform {
        val calls = mutableListOf<String>()
        val notified = mutableListOf<Int>()
        var verified = 0
        var backupFails = false
        var shown = true
        override fun canInstall() = true
        override suspend fun backup(progress: (String, Float) -> Unit) {
            calls += "backup"
            // error() throws IllegalStateException, which the engine must turn into Failed.
            if (backupFails) error("no space")
        }
        override fun verify(apk: File, manifest: UpdateManifest) { verified++ }
        override fun install(apk: File, rememberSession: (Int) -> Unit) {
            calls += "install"
            // Hands the engine the session id that installResult is later matched against.
            rememberSession(7)
        }
        /**
         * No installer session survives, so nothing is resumed from an earlier run.
         */
        override fun sessionExists(id: Int) = false
        override fun afterReplacement() {}
        /**
         * Records the version and reports whether it was shown, as the shown flag says.
         */
        override fun notifyAvailable(info: UpdateInfo): Boolean { notified += info.versionCode; return shown }
        override fun dismissNotification() {}
    }

    private companion object {
        /**
         * SHA-256 of the bytes, as a string from the hex() helper; it is used for the manifest
         * hashes and the cached file name.
         */
        fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).hex()

        /** A BSDIFF40 patch with one control entry: add the byte differences over the whole old file. */
        fun patch(old: ByteArray, new: ByteArray): ByteArray {
            // Writes an 8-byte little-endian number. For example, 70,000 (0x11170) becomes 0x70,
            // 0x11, 0x01 and then five zero bytes.
            fun number(value: Long) = ByteArray(8) { (value shr (8 * it)).toByte() }
            fun bzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> BZip2CompressorOutputStream(out).use { it.write(bytes) } }.toByteArray()
            // One control triple: add new.size bytes, copy 0 extra bytes, seek 0.
            val control = bzip(number(new.size.toLong()) + number(0) + number(0))
            // Each diff byte is new minus old, wrapping as a byte. Indexing old up to new.size
            // requires old to be at least as long as new.
            val diff = bzip(ByteArray(new.size) { (new[it] - old[it]).toByte() })
            val extra = bzip(ByteArray(0))
            // Layout: magic, compressed control length, compressed diff length, new file size,
            // then the control, diff and extra blocks.
            return "BSDIFF40".toByteArray() + number(control.size.toLong()) + number(diff.size.toLong()) +
                number(new.size.toLong()) + control + diff + extra
        }
    }
}
