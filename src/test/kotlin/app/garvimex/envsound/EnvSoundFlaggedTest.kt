/*
 * Drives LocalEnvSoundRepository against an in-memory Room database. Each test sets the settings
 * with update, writes a segment row and a small audio file, then calls beforeTranscribe with
 * scores taken from `heard`. It reads the outcome back through the flagged flow or the envSound
 * DAO. beforeTranscribe is expected to return true under SkipMode.On and MediaMode.SkipTranscribe,
 * and false under MarkOnly, under MarkMedia and after a restore. The `scheduled` counter records
 * calls to the repository's last lambda. The scope's job is joined before the database closes.
 */
package app.garvimex.envsound

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Environment-sound page jobs: a music-only segment is skipped and listed, then restored or reported wrong. */
@RunWith(RobolectricTestRunner::class)
class EnvSoundFlaggedTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * allowMainThreadQueries keeps Room from rejecting DAO calls made straight from the test
     * thread inside runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, CaptureDatabase::class.java).allowMainThreadQueries().build()
    /**
     * A SupervisorJob means one failing child the repository launches does not cancel its
     * siblings; close() cancels and joins the whole job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Counted by the last lambda given to the repository; both of the first two tests expect
     * exactly one call.
     */
    private var scheduled = 0

    /** Model scores: nobody speaks, music plays. */
    private val music = EnvSoundEvidence(
        (EnvSoundRules.speech + EnvSoundRules.human + EnvSoundRules.tags.values.flatMap { it.second } +
            EnvSoundRules.sounds.values.flatMap { it.second }).associateWith { 0f } + ("Music" to 0.9f),
    )

    /**
     * Read by the repository's evidence lambda on every call, so a test can swap the scores
     * between segments. It starts as `music`, in which every label from EnvSoundRules' lists
     * scores 0 and only Music scores 0.9; the trailing pair wins because map plus replaces an
     * existing key.
     */
    private var heard = music
    /**
     * The model state is held at Ready, and the evidence lambda returns the current `heard` paired
     * with false.
     */
    private val repo = LocalEnvSoundRepository(
        db, context.getSharedPreferences("env-test", Context.MODE_PRIVATE), scope,
        MutableStateFlow(EnvModelState.Ready), {}, { heard to false }, { scheduled++ },
    )

    // What the repository launched ends before its database closes.
    @After fun close() { runBlocking { scope.coroutineContext.job.cancelAndJoin() }; db.close() }

    /**
     * The start is now plus `after`, so segments made in one test get distinct times and distinct
     * file names (after = 1_000 gives start = now + 1_000 and end = start + 30_000). It is read
     * back by id so the returned entity carries the generated key; !! fails the test if the row is
     * missing.
     */
    private suspend fun segment(after: Long = 0): SegmentEntity {
        val start = System.currentTimeMillis() + after
        val file = File(context.filesDir, "env-$start.ogg").apply { writeText("x") }
        val id = db.voiceInput().segment(SegmentEntity(startAt = start, endAt = start + 30_000, sourceId = "mic", path = file.path, sizeBytes = 1))
        return db.transcribe().findSegment(id)!!
    }

    /**
     * Suspends until today's flagged list emits something non-empty, passing over an empty first
     * emission.
     */
    private suspend fun flagged() = repo.flagged(LocalDate.now()).first { it.isNotEmpty() }

    @Test
    fun skippedSegmentIsListedAndCanBeRestored() = runBlocking {
        repo.update(repo.settings.value.copy(enabled = true, skip = SkipMode.On))
        val seg = segment(1_000)
        // Music with nobody speaking, under SkipMode.On, returns true.
        assertTrue(repo.beforeTranscribe(seg))
        val listed = flagged().single()
        assertEquals(SegmentVerdict.Skipped, listed.verdict)
        assertEquals("音乐", listed.reason)
        // True because segment() wrote the audio file to disk.
        assertTrue(listed.audioAvailable)

        assertTrue(repo.restore(seg.id).isSuccess)
        // Waits for the emission whose single entry shows restored, since the change reaches the
        // flow asynchronously.
        assertTrue(repo.flagged(LocalDate.now()).first { list -> list.single().restored }.single().restored)
        // Once restored, the same segment is no longer held back.
        assertFalse(repo.beforeTranscribe(seg))
        assertEquals(1, scheduled)
    }

    @Test
    fun reportedWrongSegmentIsTranscribedAgain() = runBlocking {
        repo.update(repo.settings.value.copy(enabled = true, skip = SkipMode.MarkOnly))
        val seg = segment(1_000)
        assertFalse(repo.beforeTranscribe(seg))
        assertEquals(SegmentVerdict.Skippable, flagged().single().verdict)
        repo.reportWrong(seg.id)
        // The reported segment leaves the list; the 20 s bound turns a missing update into a
        // failure instead of a hang.
        withTimeout(20_000) { repo.flagged(LocalDate.now()).first { it.isEmpty() } }
        // The row itself remains, now carrying reportedWrong.
        assertTrue(db.envSound().get(seg.id)!!.reportedWrong)
        // Scheduling happens on the repository's scope, so the counter is polled every 20 ms.
        withTimeout(20_000) { while (scheduled == 0) delay(20) }
        assertEquals(1, scheduled)
    }

    /** A show on the TV (speech over loud music) is skipped under 不转写 and only marked under 只标记; a knock heard between words is a special sound until that is switched off. */
    @Test
    fun mediaIsSkippedOrMarkedAsSetAndSpecialSoundsComeFromTheGaps() = runBlocking {
        // Every label in the whole-segment scores is zeroed, so only the pairs added below count.
        val silent = music.whole.mapValues { 0f }
        val knock = silent + ("Knock" to 0.6f)
        // Speech at 0.3 under Music at 0.95 is expected to give the Media verdict; the knock map
        // is passed as the second argument.
        heard = EnvSoundEvidence(silent + ("Speech" to 0.3f) + ("Music" to 0.95f), knock, 48_000, 48_000)
        repo.update(repo.settings.value.copy(enabled = true, media = MediaMode.SkipTranscribe))
        val show = segment(1_000)
        assertTrue(repo.beforeTranscribe(show))
        val listed = repo.flagged(LocalDate.now()).first { it.isNotEmpty() }.single()
        assertEquals(SegmentVerdict.Media, listed.verdict)
        assertEquals("疑似影视", listed.reason)
        // A media segment lists no special sounds, even though the knock map held a Knock score.
        assertEquals(emptySet<SpecialSound>(), listed.sounds)

        repo.update(repo.settings.value.copy(media = MediaMode.MarkMedia))
        val marked = segment(2_000)
        // Under MarkMedia the same evidence is not held back; only markMedia is set on the row.
        assertFalse(repo.beforeTranscribe(marked))
        assertTrue(db.envSound().get(marked.id)!!.markMedia)

        // Speech at 0.6 with no music is ordinary talk, and the second argument still carries the
        // knock.
        heard = EnvSoundEvidence(silent + ("Speech" to 0.6f), knock, 48_000, 48_000)
        val talk = segment(3_000)
        assertFalse(repo.beforeTranscribe(talk))
        // The special sounds are stored as the label names in one string.
        assertEquals("Knock", db.envSound().get(talk.id)!!.sounds)
        repo.update(repo.settings.value.copy(specialSounds = false))
        val quiet = segment(4_000)
        // The return value is ignored here; only the stored sounds are checked.
        repo.beforeTranscribe(quiet)
        assertEquals("", db.envSound().get(quiet.id)!!.sounds)
    }
}
