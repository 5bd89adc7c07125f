package app.garvimex.backup

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.documentfile.provider.DocumentFile
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.garvimex.AppGraph
import app.garvimex.data.CaptureDatabase
import app.garvimex.yuban.TestKeyStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Backup through the repository and BackupWork as the app runs them: to a picked folder and to WebDAV, then restore. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var database = CaptureDatabase.open(context)
    private val folder = File(context.filesDir, "picked").apply { mkdirs() }
    private val dav = Dav()
    private val server = MockWebServer().apply { dispatcher = dav; start() }
    private var restarts = 0
    private lateinit var repository: AndroidBackupRepository

    @Before
    fun start() {
        TestKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        repository = AndroidBackupRepository(
            context, database, BackupConfig(server.url("/dav/").toString()),
            files = LocalBackupFiles(
                context, resolveTree = { DocumentFile.fromFile(folder) }, persist = {}, persisted = { true },
                openOutput = { uri, _ -> File(uri.path!!).outputStream() }, openInput = { File(it.path!!).inputStream() },
            ),
            restart = { restarts++ },
        )
        AppGraph.backup = repository
        thing("钥匙")
    }

    @After
    fun stop() {
        server.shutdown()
        database.close()
    }

    private fun thing(name: String) = database.openHelper.writableDatabase.execSQL(
        "INSERT INTO things(name, aliasesJson, owner, createdAt, updatedAt, deleted) VALUES (?, '[]', 'me', 1, 1, 0)", arrayOf(name),
    )

    /** Waits for a run that WorkManager or the repository started, letting the main looper turn. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: ${repository.state.value} ${repository.local.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Applies the staged restore as the next start does and reads the things back. */
    private fun restartedThings(): List<String> {
        assertEquals(1, restarts)
        BackupRestore.applyPending(context)
        database = CaptureDatabase.open(context)
        return database.openHelper.readableDatabase.query("SELECT name FROM things ORDER BY id").use { rows ->
            buildList { while (rows.moveToNext()) add(rows.getString(0)) }
        }
    }

    @Test
    fun localFolderBackupNowThenRestore() = runBlocking {
        repository.setLocalFolder(Uri.fromFile(folder))
        await { repository.local.value.folder != null }
        repository.backupLocalNow()
        await { repository.local.value.lastAt != null }
        val backups = repository.localBackups().getOrThrow()
        assertEquals(1, backups.size)
        thing("雨伞")
        repository.restoreLocal(backups.single().name).getOrThrow()
        assertEquals(listOf("钥匙"), restartedThings())
    }

    @Test
    fun automaticLocalBackupKeepsTheNewestWithItsBase() = runBlocking {
        repository.setLocalFolder(Uri.fromFile(folder))
        await { repository.local.value.folder != null }
        repository.setLocalKeep(1)
        repository.setLocalAuto(true)
        val daily = WorkManager.getInstance(context).getWorkInfosForUniqueWork("backup-local-daily").get().single()
        // Turning it on runs the first period at once; each later period follows a change.
        await { repository.local.value.lastAt != null }
        for (round in 1..2) {
            thing("物$round")
            val before = repository.local.value.lastAt
            WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(daily.id)
            await { repository.local.value.lastAt != before }
        }
        assertEquals(null, repository.local.value.lastError)
        val backups = repository.localBackups().getOrThrow()
        val newest = backups.maxBy { it.at }
        assertEquals(setOfNotNull(newest.name, newest.baseName), backups.map { it.name }.toSet())
        thing("雨伞")
        repository.restoreLocal(newest.name).getOrThrow()
        assertEquals(listOf("钥匙", "物1", "物2"), restartedThings())
    }

    @Test
    fun scheduledWebDavBackupThenRestore() = runBlocking {
        repository.saveCredentials("me@example.com", "app-password")
        assertEquals("连接正常，可以备份", repository.test().getOrThrow())
        repository.setEnabled(true)
        val daily = WorkManager.getInstance(context).getWorkInfosForUniqueWork("backup-daily").get().single()
        // The first period runs as soon as its network constraint is met.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(daily.id)
        await { repository.state.value.lastBackupAt != null }
        assertEquals(null, repository.state.value.lastError)
        val backups = repository.remoteBackups().getOrThrow()
        assertEquals(1, backups.size)
        thing("雨伞")
        repository.restore(backups.single().name).getOrThrow()
        assertEquals(listOf("钥匙"), restartedThings())
    }

    @Test
    fun aFullWebDavStorageIsWhatTheConnectionTestReports() = runBlocking {
        repository.saveCredentials("me@example.com", "app-password")
        dav.full = true
        assertEquals("坚果云空间不足", repository.test().exceptionOrNull()?.message)
    }

    @Test
    fun encryptedWebDavBackupKeepsTheNewestAndRestoresOnlyWithItsPassphrase() = runBlocking {
        repository.saveCredentials("me@example.com", "app-password")
        repository.setEncryption("月光口令")
        repository.setKeep(1)
        assertEquals(false, repository.runBackup(periodic = false))
        thing("雨伞")
        assertEquals(false, repository.runBackup(periodic = false))
        assertEquals(null, repository.state.value.lastError)
        val backups = repository.remoteBackups().getOrThrow()
        assertEquals(1, backups.size)
        assertTrue(backups.single().encrypted)
        // On a phone that doesn't hold the passphrase, only the typed one opens the backup.
        repository.setEncryption(null)
        thing("手机")
        assertTrue(repository.restore(backups.single().name).isFailure)
        assertTrue(repository.restore(backups.single().name, "错的口令").isFailure)
        assertEquals(0, restarts)
        repository.restore(backups.single().name, "月光口令").getOrThrow()
        assertEquals(listOf("钥匙", "雨伞"), restartedThings())
    }

    /** A WebDAV server in memory: folders, files, PROPFIND listings, MOVE and COPY. */
    private class Dav : Dispatcher() {
        val files: MutableMap<String, ByteArray> = ConcurrentHashMap()
        val folders: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("/dav/") }
        /** A full storage refuses every upload with 507. */
        @Volatile var full = false

        private fun code(code: Int) = MockResponse().setResponseCode(code)

        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl!!.encodedPath
            val parent = path.trimEnd('/').substringBeforeLast('/') + "/"
            return when (request.method) {
                "PROPFIND" -> if (path !in folders) code(404) else code(207).setBody(listing(path, request.getHeader("Depth") == "1"))
                "MKCOL" -> code(if (parent in folders && folders.add(path)) 201 else 405)
                "PUT" -> if (full) code(507) else if (parent !in folders) code(409) else { files[path] = request.body.readByteArray(); code(201) }
                "GET" -> files[path]?.let { code(200).setBody(Buffer().write(it)) } ?: code(404)
                "HEAD" -> code(if (path in files) 200 else 404)
                "DELETE" -> code(if (files.remove(path) != null) 204 else 404)
                "MOVE", "COPY" -> {
                    val target = request.getHeader("Destination")!!.toHttpUrl().encodedPath
                    val bytes = files[path] ?: return code(404)
                    if (request.getHeader("Overwrite") == "F" && target in files) return code(412)
                    files[target] = bytes
                    if (request.method == "MOVE") files.remove(path)
                    code(201)
                }
                else -> code(405)
            }
        }

        private fun listing(folder: String, children: Boolean) = buildString {
            append("""<?xml version="1.0" encoding="utf-8"?><d:multistatus xmlns:d="DAV:">""")
            append(entry(folder, "<d:resourcetype><d:collection/></d:resourcetype>"))
            if (children) {
                files.filterKeys { it.startsWith(folder) && '/' !in it.removePrefix(folder) }
                    .forEach { (path, bytes) -> append(entry(path, "<d:getcontentlength>${bytes.size}</d:getcontentlength>")) }
            }
            append("</d:multistatus>")
        }

        private fun entry(href: String, props: String) =
            "<d:response><d:href>$href</d:href><d:propstat><d:prop>$props</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
    }
}
