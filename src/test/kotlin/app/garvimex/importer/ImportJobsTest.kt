/*
 * Runs imports with the app's real AndroidAudioImporter and AndroidImportKinds over a file-backed
 * CaptureDatabase, while a MockWebServer plays the LLM provider. setUp installs the test key
 * store, a synchronous WorkManager, the server's dispatcher, a freshly opened database and a
 * provider aimed at the server, then builds the importer and kinds. Most tests seed a finished
 * transcript with `transcribed`, then poll with `until` for status "Done" and check cards, to-dos
 * and row counts through raw SQL. tearDown joins the scope's job before closing the database and
 * the server.
 */
package app.garvimex.importer

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.garvimex.AppGraph
import app.garvimex.appDisplayName
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.privacy.RoomPrivacyActions
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.yuban.TestKeyStore
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Imports as the app wires them (AndroidAudioImporter, AndroidImportKinds, ImportSummaryWork), with
 * the LLM on this machine. Its summary card is titled with the first line it is sent, and every
 * line of mine becomes a to-do.
 */
@RunWith(RobolectricTestRunner::class)
class ImportJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * A plain Job, so a failing child cancels the whole scope, unlike a SupervisorJob.
     */
    private val scope = CoroutineScope(Job())
    private lateinit var db: CaptureDatabase
    private lateinit var importer: AndroidAudioImporter
    private lateinit var kinds: AndroidImportKinds
    @Volatile private var enqueued = 0
    /**
     * Counts afterChange calls; the kind-change test expects exactly one.
     */
    private var changed = 0
    private val t = 1_700_000_000_000L

    @Before
    fun setUp() {
        TestKeyStore.install()
        appDisplayName = "声迹"
        // SynchronousExecutor makes enqueued WorkManager jobs run on the thread that enqueues
        // them.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the last message, the user prompt, is parsed.
                val messages = JSONObject(request.body.readUtf8()).getJSONArray("messages")
                val user = messages.getJSONObject(messages.length() - 1).getString("content")
                // Each match's groupValues hold the whole line, the bracketed label, the speaker
                // and the text. The speaker runs up to the full-width colon, so "[L1] a b
                // 张三：这周上线新版" yields speaker 张三 and that text.
                val lines = Regex("""^\[(L\d+)] \S+ \S+ ([^：]*)：(.*)$""", RegexOption.MULTILINE).findAll(user).map { it.groupValues }.toList()
                // The single card takes its title and topic from the first line and its conclusion
                // and content from the last; the summary counts the lines, so two lines give a
                // count of 2.
                val card = JSONObject().put("title", lines.first()[3]).put("summary", "共 ${lines.size} 句").put("at", "00:00")
                    .put("values", JSONObject().put("topic", lines.first()[3]).put("conclusion", lines.last()[3]).put("content", lines.last()[3]))
                // Only lines whose speaker is 我 become to-dos, each pointing back to its bracketed
                // label.
                val todos = JSONArray(lines.filter { it[2] == "我" }.map { JSONObject().put("content", it[3]).put("line", it[1]) })
                val reply = JSONObject().put("cards", JSONArray().put(card)).put("todos", todos)
                // The reply is wrapped as a chat-completions body: choices[0].message.content
                // holds the JSON, with finish_reason "stop".
                return MockResponse().setBody(JSONObject().put("choices", JSONArray().put(
                    JSONObject().put("message", JSONObject().put("content", reply.toString())).put("finish_reason", "stop"),
                )).toString())
            }
        }
        // Started before server.url is read below.
        server.start()
        // Removes any database file left under this name, so each test opens empty tables.
        context.deleteDatabase("import-test.db")
        db = CaptureDatabase.open(context, "import-test.db")
        val digest = AndroidDigestSettings(context, LlmClient())
        // Saves a provider whose base URL is the mock server's /v1, so every LLM request lands in
        // the dispatcher above.
        runBlocking { digest.providers.save(null, null, "本机", server.url("/v1").toString(), "m-1", "sk", "", "") }
        // enqueue only counts, so no import worker runs from here.
        importer = AndroidAudioImporter(
            context, scope,
            inspect = { AudioMetadata(90_000, null, 1) },
            describe = { SharedAudio("周会.m4a", t + 90_000, "content://files/周会.m4a") },
            enqueue = { enqueued++ },
        )
        // Both ImportSpeakers lambdas throw, so any path that tries to load audio or a model fails
        // loudly. The runner lambda `{ it() }` invokes each block it is given directly.
        kinds = AndroidImportKinds.create(
            context, db, importer, scope, digest, LlmClient(),
            ImportSpeakers(db, { error("no audio") }, { error("no model") }), { it() },
            afterChange = { changed++ }, afterTranscripts = {},
        )
        AppGraph.importKinds = kinds
    }

    @After
    fun tearDown() {
        // What the importer launched ends before its database closes.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        db.close()
        server.shutdown()
    }

    /**
     * Polls `check` every 20 ms for up to 10 s. The timeout, or any exception `check` throws,
     * becomes an AssertionError that names what was awaited and lists the current import rows.
     */
    private suspend fun until(what: String, check: suspend () -> Boolean) = try {
        withTimeout(10_000) { while (!check()) delay(20) }
    } catch (e: Exception) {
        throw AssertionError("timed out waiting for $what: " + db.imports().observe().first().map { it.row }, e)
    }

    /** What the import worker and transcription leave: a complete record with one transcribed segment. */
    private suspend fun transcribed(kind: ImportKind): Long = db.withTransaction {
        // The record is already complete, with ingestComplete true and a 60 s span from t.
        val id = db.imports().insert(ImportRecordRow(pendingId = "p", fileName = "周会.m4a", kind = kind.name, startAt = t, endAt = t + 60_000, byChannel = false, ingestComplete = true))
        // The segment is Done, has its voiceprint step stamped and is tied to the record by
        // importRecordId; its path points at no file.
        db.capture().segment(SegmentEntity(id = 1, startAt = t, endAt = t + 60_000, sourceId = "import", path = "gone.ogg", sizeBytes = 1, status = "Done", voiceprintProcessedAt = t, importRecordId = id))
        // The second line's speaker is 我, so the mock turns it, and only it, into a to-do.
        db.transcribe().insertLines(listOf(
            TranscriptLineEntity(id = 1, segmentId = 1, startAt = t + 1_000, endAt = t + 3_000, text = "这周上线新版", speakerTag = null, speakerName = "张三"),
            TranscriptLineEntity(id = 2, segmentId = 1, startAt = t + 4_000, endAt = t + 6_000, text = "我来写发布说明", speakerTag = null, speakerName = "我"),
        ))
        id
    }

    /**
     * Null when the record has no cardId or no skill_cards row matches; otherwise skillId paired
     * with title.
     */
    private suspend fun card(id: Long) = db.imports().get(id)?.cardId?.let { card ->
        db.openHelper.readableDatabase.query("SELECT skillId, title FROM skill_cards WHERE id = $card").use { c ->
            if (c.moveToFirst()) c.getString(0) to c.getString(1) else null
        }
    }

    private fun count(table: String) = db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun aSharedFileIsImportedAsTheChosenKindFromTheChosenStart() = runBlocking {
        val uri = Uri.parse("content://files/周会.m4a")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(512)))
        val pending = importer.receive(listOf(uri)).single().getOrThrow()
        // Without a recorded date the file is taken to end when it was last modified.
        assertEquals(ImportInfo("周会.m4a", 90_000, t), pending.info)
        assertEquals(listOf(pending), importer.pending.value)
        // With no earlier kind chosen, the suggestion falls back to the default.
        assertEquals(KindSuggestion(ImportKind.Meeting, KindReason.Default), kinds.suggest(pending.id))
        // The chosen start is 5 s before the derived one, to show the chosen value is what gets
        // stored.
        kinds.start(pending.id, t - 5_000, TranscribeSource.Custom, ImportKind.Meeting)
        // The start is saved first and the work is scheduled just after, outside the importer's lock.
        until("the start") { importer.entry(pending.id)?.startAt != null && enqueued > 0 }
        val entry = importer.entry(pending.id)!!
        assertEquals(Triple(t - 5_000, ImportKind.Meeting, TranscribeSource.Custom), Triple(entry.startAt, entry.kind, entry.asr))
        // The copy holds all 512 registered bytes.
        assertEquals(512L, importer.file(pending.id).length())
        assertTrue(importer.pending.value.isEmpty())
        assertEquals(1, enqueued)
        assertEquals(ImportKind.Meeting, kinds.lastKind.value)
    }

    @Test
    fun aTranscribedImportGetsItsSummaryAndMyTodos() = runBlocking {
        val id = transcribed(ImportKind.Meeting)
        // No call starts the summary; the seeded rows alone are expected to lead it to "Done".
        until("the summary") { db.imports().get(id)?.status == "Done" }
        // The skill follows the kind, and the title is the first transcript line, as the mock
        // builds it.
        assertEquals("import_meeting" to "这周上线新版", card(id))
        assertEquals(listOf("我来写发布说明"), db.imports().todos(id).map { it.content })
        assertEquals(ImportRecordStatus.Done, kinds.record(id).first()!!.status)
    }

    @Test
    fun changingTheKindMakesANewSummaryWithThatKindsSkill() = runBlocking {
        val id = transcribed(ImportKind.Meeting)
        until("the first summary") { db.imports().get(id)?.status == "Done" }
        kinds.changeKind(id, ImportKind.Training)
        // Waits for both the new skill id and a finished status, since the status alone could
        // still show the first summary.
        until("the new summary") { card(id)?.first == "import_training" && db.imports().get(id)?.status == "Done" }
        // The old card was replaced rather than kept beside the new one.
        assertEquals(1, count("skill_cards"))
        assertEquals(1, changed)
        // Regenerating again replaces the card, and my to-do is not added twice.
        val before = db.imports().get(id)!!.cardId
        kinds.regenerate(id)
        until("the regenerated summary") { db.imports().get(id)?.let { it.status == "Done" && it.cardId != before } == true }
        // The owner's line still yields a single to-do after three summaries.
        assertEquals(1, db.imports().todos(id).size)
    }

    @Test
    fun deletingAnImportRemovesItsAudioLinesSummaryAndTodos() = runBlocking {
        val id = transcribed(ImportKind.Meeting)
        until("the summary") { db.imports().get(id)?.status == "Done" }
        assertTrue(RoomPrivacyActions(db).deleteImport(context, id))
        // The five tables are emptied together: records, segments, lines, cards and memory_items.
        assertEquals(listOf(0, 0, 0, 0, 0), listOf("import_records", "segments", "transcript_lines", "skill_cards", "memory_items").map(::count))
    }

    /** The first segment's audio can't go yet (a non-empty folder in its place): the rest and the record still go. */
    @Test
    fun anImportWhoseAudioCannotGoYetIsStillDeletedWhole() = runBlocking {
        val id = transcribed(ImportKind.Meeting)
        // A directory named like an audio file, with a file inside it, so deleting it as a file
        // fails.
        val held = File(context.filesDir, "held.ogg").apply { mkdirs(); File(this, "x").writeText("x") }
        // A second segment from t - 60_000 to t, before the seeded one, belongs to the same record
        // and points at the held directory.
        db.capture().segment(SegmentEntity(id = 2, startAt = t - 60_000, endAt = t, sourceId = "import", path = held.path, sizeBytes = 1, status = "Done", voiceprintProcessedAt = t, importRecordId = id))
        until("the summary") { db.imports().get(id)?.status == "Done" }
        // deleteImport still reports true although one file could not go.
        assertTrue(RoomPrivacyActions(db).deleteImport(context, id))
        assertEquals(listOf(0, 0, 0), listOf("import_records", "segments", "transcript_lines").map(::count))
        // The undeletable path is queued for a later cleanup.
        assertEquals(listOf(held.path), db.privacy().pendingCleanup().map { it.path })
    }
}
