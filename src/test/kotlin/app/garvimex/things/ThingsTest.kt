/*
 * Drives the thing repository and the extraction that createThings returns as a pair, over a real
 * database file. Hand-typed drafts become records and merge per name. Digest-extracted things wait
 * in the pending list until they are accepted or ignored. Each check waits on a repository Flow,
 * with a 20-second timeout, until it emits the expected state rather than reading once.
 */
package app.garvimex.things

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.yuban.TestKeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Things as GarvimexApp builds them (createThings) over a temp-file database. */
@RunWith(RobolectricTestRunner::class)
class ThingsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val db = CaptureDatabase.open(context, "things-test.db")
    private val things = run {
        // TestKeyStore is installed inside the same initializer, before createThings runs.
        TestKeyStore.install()
        createThings(context, db, scope, AndroidDigestSettings(context, LlmClient())) { "寻物" }
    }
    /**
     * The first item of the pair is the repository; the second, used in the digest test, is the
     * extraction.
     */
    private val repo = things.first

    @After
    fun close() {
        // The scope is cancelled before the database is closed.
        scope.cancel()
        db.close()
    }

    @Test
    fun thingsAddedByHandAreLentFoundAndReturned() = runBlocking(Dispatchers.IO) {
        repo.add(listOf(ThingDraft("雨伞", ThingAction.Placed, "门口", null)), ThingOrigin.Typed, "雨伞放门口")
        // This add holds two drafts; the 雨伞 draft joins the existing umbrella rather than creating
        // a new thing.
        repo.add(listOf(ThingDraft("雨伞", ThingAction.Lent, null, "小王"), ThingDraft("钥匙", ThingAction.TakenAway, null, null)), ThingOrigin.Typed, "")
        // Waits until a search for 伞 returns exactly one thing with two records, that is, both 雨伞
        // drafts merged into one thing. The search term is only part of the name.
        val umbrella = withTimeout(20_000) { repo.search("伞").first { it.singleOrNull()?.records == 2 } }.single()
        // The latest record is the loan to 小王. lastPlace still reports 门口 from the first record,
        // because the Lent draft had no place.
        assertEquals(listOf(ThingAction.Lent, "小王", "门口"), listOf(umbrella.latest.action, umbrella.latest.who, umbrella.lastPlace))
        assertEquals(ThingAction.TakenAway, withTimeout(20_000) { repo.search("钥匙").first { it.isNotEmpty() } }.single().latest.action)

        // markReturned adds a third record whose action is Returned.
        repo.markReturned(umbrella.id)
        val back = withTimeout(20_000) { repo.thing(umbrella.id).first { it?.latest?.action == ThingAction.Returned } }
        assertEquals(3, back?.records)
    }

    @Test
    fun thingsFromADigestWaitForReviewAndOnlyAcceptedOnesStay() = runBlocking(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // The transcript lines point at segment 1, so the segment row is written first. It spans
        // from two minutes ago to one minute ago.
        db.capture().segment(SegmentEntity(id = 1, startAt = now - 120_000, endAt = now - 60_000, sourceId = "mic", path = "seg.ogg", sizeBytes = 64, status = "Done"))
        // The lines start at now − 110 s and now − 100 s and last 5 s each, inside the segment.
        val lines = listOf("钥匙放鞋柜了", "充电宝借给老王了").mapIndexed { i, text ->
            TranscriptLineEntity(id = i + 1L, segmentId = 1, startAt = now - 110_000 + i * 10_000, endAt = now - 105_000 + i * 10_000, text = text, speakerTag = null)
        }
        db.transcribe().insertLines(lines)
        val extraction = things.second
        // prepare's result is nullable; the !! requires it to yield a batch for these two lines.
        val batch = extraction.prepare(lines)!!
        // The reply lists things under "things", beside empty events and items arrays.
        val reply = """{"things":[{"lineId":1,"name":"钥匙","action":"Placed","place":"鞋柜"},
            {"lineId":2,"name":"充电宝","action":"Lent","who":"老王"}],"events":[],"items":[]}"""
        extraction.commit(batch, reply, emptyList()) {}
        // Both extracted things appear as pending; they are keyed by name for the steps below.
        val pending = withTimeout(20_000) { repo.pending().first { it.size == 2 } }.associateBy { it.name }

        repo.accept(pending.getValue("钥匙").id)
        repo.ignore(pending.getValue("充电宝").id)
        // Accepting one and ignoring the other empties the pending list.
        withTimeout(20_000) { repo.pending().first { it.isEmpty() } }
        // Only the accepted 钥匙 reaches things(), carrying the place from the reply.
        val kept = withTimeout(20_000) { repo.things().first { it.isNotEmpty() } }.single()
        assertEquals("钥匙" to "鞋柜", kept.name to kept.lastPlace)
    }
}
