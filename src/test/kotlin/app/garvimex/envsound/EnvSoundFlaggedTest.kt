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
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
    private val db = Room.inMemoryDatabaseBuilder(context, CaptureDatabase::class.java).allowMainThreadQueries().build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var scheduled = 0

    /** Model scores: nobody speaks, music plays. */
    private val music = EnvSoundEvidence(
        (EnvSoundRules.speech + EnvSoundRules.human + EnvSoundRules.tags.values.flatMap { it.second } +
            EnvSoundRules.sounds.values.flatMap { it.second }).associateWith { 0f } + ("Music" to 0.9f),
    )

    private val repo = LocalEnvSoundRepository(
        db, context.getSharedPreferences("env-test", Context.MODE_PRIVATE), scope,
        MutableStateFlow(EnvModelState.Ready), {}, { music to false }, { scheduled++ },
    )

    @After fun close() { scope.cancel(); db.close() }

    private suspend fun segment(): SegmentEntity {
        val start = System.currentTimeMillis()
        val file = File(context.filesDir, "env-$start.ogg").apply { writeText("x") }
        val id = db.voiceInput().segment(SegmentEntity(startAt = start, endAt = start + 30_000, sourceId = "mic", path = file.path, sizeBytes = 1))
        return db.transcribe().findSegment(id)!!
    }

    private suspend fun flagged() = repo.flagged(LocalDate.now()).first { it.isNotEmpty() }

    @Test
    fun skippedSegmentIsListedAndCanBeRestored() = runBlocking {
        repo.update(repo.settings.value.copy(enabled = true, skip = SkipMode.On))
        Thread.sleep(5)
        val seg = segment()
        assertTrue(repo.beforeTranscribe(seg))
        val listed = flagged().single()
        assertEquals(SegmentVerdict.Skipped, listed.verdict)
        assertEquals("音乐", listed.reason)
        assertTrue(listed.audioAvailable)

        assertTrue(repo.restore(seg.id).isSuccess)
        assertTrue(repo.flagged(LocalDate.now()).first { list -> list.single().restored }.single().restored)
        assertFalse(repo.beforeTranscribe(seg))
        assertEquals(1, scheduled)
    }

    @Test
    fun reportedWrongSegmentIsTranscribedAgain() = runBlocking {
        repo.update(repo.settings.value.copy(enabled = true, skip = SkipMode.MarkOnly))
        Thread.sleep(5)
        val seg = segment()
        assertFalse(repo.beforeTranscribe(seg))
        assertEquals(SegmentVerdict.Skippable, flagged().single().verdict)
        repo.reportWrong(seg.id)
        val end = System.currentTimeMillis() + 5_000
        while (scheduled == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(1, scheduled)
        assertTrue(db.envSound().get(seg.id)!!.reportedWrong)
        assertEquals(emptyList<SegmentSound>(), repo.flagged(LocalDate.now()).first())
    }
}
