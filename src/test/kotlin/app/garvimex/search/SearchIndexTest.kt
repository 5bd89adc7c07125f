/*
 * Checks two parts of search storage. Transcript lines inserted through the DAO must reach the
 * full-text table lines_fts and be matched by SearchTokens.match queries, for Chinese words and
 * lower-case Latin alike. EmbeddingStore.pending must list the memory items that still need a
 * vector for a model and drop them once saved. IdeaMerger must merge a near-duplicate idea into
 * the older one, and a later text edit must put the item back in pending.
 */
package app.garvimex.search

import android.content.Context
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchIndexTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "search.db")

    @After
    fun close() = db.close()

    /**
     * Binds the varargs into the query and collects column 0 of every row as a Long.
     */
    private fun ids(sql: String, vararg args: Any): List<Long> =
        db.query(SimpleSQLiteQuery(sql, args)).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }

    @Test
    fun linesAreFoundByTheirChineseAndLatinWords() = runBlocking(Dispatchers.IO) {
        // The lines below use segmentId 1, so a segment row is inserted first for them to belong
        // to.
        db.capture().segment(SegmentEntity(1, 0, 1, "mic", "/a", 1))
        db.transcribe().insertLines(
            listOf(
                TranscriptLineEntity(segmentId = 1, startAt = 0, endAt = 1, text = "明天的语音识别会议改到ASR组", speakerTag = null),
                TranscriptLineEntity(segmentId = 1, startAt = 2, endAt = 3, text = "识字课", speakerTag = null),
            ),
        )
        val match = "SELECT rowid FROM lines_fts WHERE lines_fts MATCH ?"
        // "识别" sits inside the first line only, so exactly one row matches.
        assertEquals(1, ids(match, SearchTokens.match(listOf("识别"))).size)
        // The query is lower case while the line holds "ASR", so this match shows that case does
        // not matter.
        assertEquals(1, ids(match, SearchTokens.match(listOf("asr"))).size)
        // Both lines contain "识", yet "识字" matches only "识字课", so the two characters are not
        // matched one at a time.
        assertEquals(1, ids(match, SearchTokens.match(listOf("识字"))).size)
    }

    @Test
    fun storedVectorsFollowTheTextAndNearIdeasMergeIntoTheOlderOne() = runBlocking(Dispatchers.IO) {
        val event = db.memory().insertEvent(
            MemoryEventEntity(startAt = 0, endAt = 1, scene = "工作", title = "头脑风暴", summary = "", pointsJson = "[]",
                peopleJson = "[]", place = null, emotion = null, intensity = null, important = false, createdAt = 0, model = "m"),
        )
        fun idea(text: String, at: Long) = MemoryItemEntity(eventId = event, category = "灵感", kind = null, content = text,
            dueText = null, dueAt = null, who = null, lineId = null, status = "Accepted", createdAt = at)
        db.memory().insertItems(listOf(idea("做一个语音日记", 1), idea("做个语音日记本", 2), idea("周末去爬山", 3)))
        val store = EmbeddingStore(db)
        // The first two vectors point almost the same way: cosine is 0.99 / √(0.9801 + 0.01),
        // about 0.995. The third is orthogonal to the first, with cosine 0.
        val vectors = mapOf("做一个语音日记" to floatArrayOf(1f, 0f), "做个语音日记本" to floatArrayOf(0.99f, 0.1f), "周末去爬山" to floatArrayOf(0f, 1f))
        // The content is taken after the first newline in the document text, or the whole text if
        // there is none. A text with no entry in the map gets (1, 1).
        store.pending("m").forEach { store.save(it, "m", vectors[it.text.substringAfter('\n')] ?: floatArrayOf(1f, 1f)) }
        assertEquals(emptyList<EmbeddingStore.Document>(), store.pending("m"))

        IdeaMerger(db).merge("m")
        // Ordering by createdAt puts the items in insertion order, 1, 2 and 3.
        val (first, second, third) = ids("SELECT id FROM memory_items ORDER BY createdAt")
        // itemIncludingDeleted is used because a merged item may no longer appear in ordinary
        // reads.
        assertEquals(first, db.memory().itemIncludingDeleted(second)?.mergedInto)
        assertNull(db.memory().itemIncludingDeleted(third)?.mergedInto)

        // Editing a text drops its vector, so it is embedded again.
        db.openHelper.writableDatabase.execSQL("UPDATE memory_items SET content = '周末去露营' WHERE id = $third")
        assertEquals(listOf(third), store.pending("m").map { it.id })
    }
}
