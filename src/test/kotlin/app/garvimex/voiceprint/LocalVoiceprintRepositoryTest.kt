/*
 * Exercises LocalVoiceprintRepository over an in-memory Room database with a fake embedding that
 * maps a pure tone to a 192-float vector by its zero-crossing rate, so equal pitches read as one
 * speaker. The audio for each segment file sits in the audio map keyed by path and reaches the
 * repository through its loader; the rerun callback only counts calls. Tests enrol or name voices,
 * insert transcribed segments, then run recognition and poll the database until background work
 * lands. close cancels and joins the scope before the database closes.
 */
package app.garvimex.voiceprint

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.garvimex.AppGraph
import app.garvimex.capture.AndroidCaptureController
import app.garvimex.capture.CaptureStore
import app.garvimex.ui.voiceprint.recordPersonVoice
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Voiceprint jobs: enrol me, recognise, mark not me; people named from a line, renamed, deleted. */
@RunWith(RobolectricTestRunner::class)
class LocalVoiceprintRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Main-thread queries are allowed because the test bodies call DAO methods inside runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, CaptureDatabase::class.java).allowMainThreadQueries().build()
    /**
     * The scope the repository launches its work on; close joins it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val audio = mutableMapOf<String, ShortArray>()
    /**
     * Counts how many times the repository asked for a rerun.
     */
    private var reruns = 0

    /** Stands in for CAM++: the vector points at the tone's pitch, so one voice is one pitch. */
    private val pitch = SpeakerEmbedding { pcm ->
        val crossings = (1 until pcm.size).count { (pcm[it - 1] < 0) != (pcm[it] < 0) }
        // Crossings times 16,000 over the sample count gives crossings per second, and dividing by
        // 100 gives the bucket. A 200 Hz tone crosses about 400 times a second, which lands in
        // bucket 4; 900 Hz lands in 18 and 500 Hz in 10.
        val bucket = (crossings * 16_000L / pcm.size / 100).toInt().coerceIn(0, 191)
        // The pitch bucket dominates; all other dimensions share a small constant.
        FloatArray(192) { if (it == bucket) 1f else 0.01f }
    }

    /**
     * The audio loader looks a file up by path; getValue throws for a path that segment() never
     * stored.
     */
    private val repo = LocalVoiceprintRepository(
        db, scope, { file -> audio.getValue(file.path) }, { pitch }, { reruns++ },
        sampleAudioStore = SampleAudioStore(File(context.filesDir, "samples")),
    )

    // What the repository launched ends before its database closes.
    @After fun close() { runBlocking { scope.coroutineContext.job.cancelAndJoin() }; db.close() }

    /**
     * A sine at hz sampled at 16 kHz with amplitude 8,000, so seconds × 16,000 samples.
     */
    private fun tone(hz: Int, seconds: Int) = ShortArray(16_000 * seconds) { (8_000 * sin(2 * PI * hz * it / 16_000)).toInt().toShort() }

    /** A transcribed segment of [voices] (one 4 s line each, in turn), its audio kept under its path. */
    private suspend fun segment(vararg voices: Int): List<TranscriptLineEntity> {
        // The segment starts a minute back, so it lies in the recent past.
        val start = System.currentTimeMillis() - 60_000
        // The file holds only placeholder text; its real PCM lives in audio. Naming it by
        // audio.size keeps names distinct.
        val file = File(context.filesDir, "seg-${audio.size}.ogg").apply { writeText("x") }
        // The voices are joined in order, 4 s each, so line i is the i-th tone.
        audio[file.path] = voices.map { tone(it, 4) }.fold(ShortArray(0)) { a, b -> a + b }
        val id = db.voiceInput().segment(
            SegmentEntity(startAt = start, endAt = start + 4_000L * voices.size, sourceId = "mic", path = file.path, sizeBytes = 1, status = "Done"),
        )
        // Line i spans start + 4,000·i to start + 4,000·(i+1) ms, matching its tone in the audio.
        db.transcribe().insertLines(voices.indices.map { i ->
            TranscriptLineEntity(segmentId = id, startAt = start + 4_000L * i, endAt = start + 4_000L * (i + 1), text = "第${i}句", speakerTag = null)
        })
        return db.voiceprint().lines(id)
    }

    /**
     * Polls check every 20 ms for up to 5 s, then throws IllegalStateException "timed out".
     */
    private fun until(check: suspend () -> Boolean) = runBlocking {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    private suspend fun line(id: Long) = db.voiceprint().line(id)!!

    @Test
    fun enrolledVoiceIsRecognisedAndNotMeSticks() = runBlocking {
        // 8,000 samples is half a second of silence at 16 kHz, and enrolment rejects it.
        assertTrue(repo.enrollPcm(ShortArray(8_000)).isFailure)
        assertTrue(repo.enrollPcm(tone(200, 3)).isSuccess)
        // Enrolment finishes in the background; later recognition needs ready.
        until { repo.state.value.ready }
        // The first line is at the enrolled 200 Hz pitch, the second at 900 Hz.
        val (mine, other) = segment(200, 900)
        assertTrue(repo.hasPending())
        assertEquals(false, repo.run())
        // The line at the enrolled pitch gets the owner's name; the 900 Hz line stays unnamed.
        assertEquals("我", line(mine.id).speakerName)
        assertNull(line(other.id).speakerName)
        // Raw PCM at the enrolled pitch is recognised before any transcription.
        assertTrue(repo.recognizesMeBeforeTranscribe(tone(200, 4)))

        repo.markNotMe(mine.id)
        // The exclusion is written in the background; waiting for it keeps run from racing it.
        until { db.voiceprint().exclusions(mine.segmentId).isNotEmpty() }
        repo.run()
        assertNull(line(mine.id).speakerName)
        // Marking a line as not the owner asked for a rerun.
        assertTrue(reruns > 0)
    }

    @Test
    fun aPersonNamedFromALineIsLearntRenamedAndDeleted() = runBlocking {
        // Both lines are at 500 Hz, so they read as one voice.
        val (first, second) = segment(500, 500)
        // The name is saved trimmed, which the following checks of the line's name rely on.
        assertTrue(repo.nameAndAssign(first.id, " 老王 ").isSuccess)
        // A second person with an existing name is refused.
        assertTrue(repo.addPerson("老王").isFailure)
        val wang = db.voiceprint().people().single()
        assertEquals("老王", line(first.id).speakerName)
        assertTrue(line(first.id).speakerManual)
        // Naming from a line stores one sample, tagged as coming from a line.
        assertEquals("line", db.voiceprint().allSamples().single().source)

        assertEquals(false, repo.recomputeRecent(7))
        // Recomputing the last 7 days assigns the other 500 Hz line to the same person.
        assertEquals(wang.id, line(second.id).speakerPersonId)

        repo.renamePerson(wang.id, "王老师")
        // The rename reaches already assigned lines in the background.
        until { line(second.id).speakerName == "王老师" }
        repo.deletePerson(wang.id)
        until { db.voiceprint().people().isEmpty() }
        assertNull(line(first.id).speakerPersonId)
        // Deleting a person unassigns its lines and drops its samples.
        assertTrue(db.voiceprint().allSamples().isEmpty())
    }

    /** "我" reads the three passages into the microphone; each becomes a kept sample, and clearing sample audio keeps the voiceprint. */
    @Test
    fun meRecordsThreePassagesThenSampleAudioIsCleared() = runBlocking {
        // The capture controller used for recording writes into this test's database.
        AppGraph.capture = AndroidCaptureController(context, CaptureStore(context, db.capture()))
        val voice = tone(200, 1)
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Every read is filled from the 1 s 200 Hz tone, looping through it with at, so
                // each recording has one steady pitch.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = voice[at++ % voice.size]
                return sizeInShorts
            }
        })
        // Person id 0 is the one whose samples are read back with samples(0).
        val me = VoiceprintPerson(0, "我", 0, 0, false)
        val passage = mutableStateOf(0)
        val note = mutableStateOf<String?>(null)
        // Three recordings share the passage state, so each records the next passage.
        repeat(3) { recordPersonVoice(repo, me, mutableIntStateOf(0), true, passage, note, mutableStateOf<Job?>(null)) }
        assertEquals("三段都录好了，认你会更准", note.value)
        // Waits until all three samples exist, then requires each to be playable.
        assertEquals(3, repo.samples(0).first { it.size == 3 }.count { it.playable })

        assertTrue(repo.clearSampleAudio().getOrThrow() > 0)
        // After clearing, samples remain but none can be played.
        assertEquals(0, repo.samples(0).first().count { it.playable })
        // The voiceprint still becomes ready without sample audio.
        withTimeout(20_000) { repo.state.first { it.ready } }
        // Makes runBlocking return Unit, as a JUnit test method must.
        Unit
    }
}
