/*
 * Tests the transcript day screen, the export sheet and the class-mode line against fakes
 * installed on AppGraph. A fake repository serves two segments for today only: one done with two
 * lines, one failed with an error. The fake also records retries. The playback test reads
 * LinePlayer's session counter and active flag around a tap. The export test installs both an
 * estimator and a job runner, then checks the exact ExportRequest that starts and the preference
 * the sheet saves.
 */
package app.garvimex.ui.transcript

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.ClassModeState
import app.garvimex.transcribe.AudioExporter
import app.garvimex.transcribe.ExportEstimate
import app.garvimex.transcribe.ExportJob
import app.garvimex.transcribe.ExportJobState
import app.garvimex.transcribe.ExportJobs
import app.garvimex.transcribe.ExportProgress
import app.garvimex.transcribe.ExportRequest
import app.garvimex.transcribe.SegmentTranscript
import app.garvimex.transcribe.TranscribeQueueState
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.transcribe.TranscriptRepository
import app.garvimex.transcribe.TranscriptStatus
import app.garvimex.ui.at
import app.garvimex.ui.composeHost
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class TranscriptScreenTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * day returns the segments only for the current date and an empty list for any other.
     * retrySegment just records the id it was given.
     */
    private class Transcripts(val segments: List<SegmentTranscript>) : TranscriptRepository {
        val retried = mutableListOf<Long>()
        override fun day(date: LocalDate): Flow<List<SegmentTranscript>> =
            flowOf(if (date == LocalDate.now()) segments else emptyList())
        override val queue = MutableStateFlow(TranscribeQueueState(0, 1, false, null, null, null, 0, 0))
        override fun runNow() {}
        override fun retryFailed() {}
        override fun retrySegment(segmentId: Long) { retried += segmentId }
    }

    /**
     * Builds a one-minute line at 9:minute inside segment 1.
     */
    private fun line(id: Long, minute: Int, text: String) = TranscriptLine(id, at(9, minute), at(9, minute + 1), text, null, segmentId = 1)

    /**
     * The fakes are put on AppGraph before setContent, because TranscriptScreen reads the
     * repository and settings from there when it composes.
     */
    private fun showDay(): Transcripts {
        val repo = Transcripts(
            listOf(
                SegmentTranscript(1, at(9), at(9, 5), TranscriptStatus.Done, listOf(line(11, 0, "早上好"), line(12, 2, "今天先过需求")), audioAvailable = true),
                SegmentTranscript(2, at(10), at(10, 3), TranscriptStatus.Failed, emptyList(), error = "网络断了", audioAvailable = true),
            ),
        )
        AppGraph.transcripts = repo
        AppGraph.transcribeSettings = AndroidTranscribeSettings(context)
        compose.setContent { TranscriptScreen(0.dp) }
        return repo
    }

    @Test fun theDayShowsItsLinesAndRetriesAFailedSegment() {
        val repo = showDay()
        compose.onNodeWithText("早上好").assertExists()
        compose.onNodeWithText("1 段没转成 · 今天用了 不到 1 分钟").assertExists()
        compose.onNodeWithText("没转成：网络断了").assertExists()
        // The only retry button belongs to the failed segment, so id 2 is recorded.
        compose.onNodeWithText("重试").performClick()
        compose.runOnIdle { assertEquals(listOf(2L), repo.retried) }
    }

    /**
     * No audio file is created for segment 1. A tap still opens a new player session, then ends
     * with the retention toast and leaves the player inactive.
     */
    @Test fun aTappedLinePlaysFromThereAndSaysWhenTheAudioIsGone() {
        showDay()
        val session = LinePlayer.session
        compose.onNodeWithText("今天先过需求").performClick()
        compose.waitUntil {
            // Idling on each poll lets the playback attempt run far enough to post its toast.
            compose.waitForIdle()
            ShadowToast.getTextOfLatestToast() != null
        }
        assertEquals(session + 1, LinePlayer.session)
        assertEquals("这段录音已过保留期，只剩文字", ShadowToast.getTextOfLatestToast())
        assertFalse(LinePlayer.active)
    }

    @Test fun theExportSheetSendsTheChosenOptions() {
        val started = mutableListOf<ExportRequest>()
        AppGraph.audioExporter = object : AudioExporter {
            // 125_000 ms appears as "约 2 分 5 秒". 2_000_000 bytes appears as "约 1.9 MB", since
            // 2_000_000 / 1_048_576 ≈ 1.91.
            override suspend fun estimate(request: ExportRequest) = ExportEstimate(2, 0, 0, 1, 125_000, 2_000_000)
            override fun export(request: ExportRequest): Flow<ExportProgress> = emptyFlow()
            override fun cleanup() {}
        }
        AppGraph.exportJobs = object : ExportJobs {
            override val jobs = MutableStateFlow<List<ExportJob>>(emptyList())
            // Records the request and publishes a running job at 0.5, which the sheet shows as
            // "正在合成 50%".
            override fun start(request: ExportRequest): String {
                started += request
                jobs.value = listOf(ExportJob("job1", request.title, 0L, ExportJobState.Running(0.5f)))
                return "job1"
            }
            override fun cancel(id: String) {}
            override fun dismiss(id: String) {}
        }
        compose.setContent { ExportSheet(listOf(1L, 2L), "周会") {} }
        compose.onNodeWithText("合成 1 个音频 · 约 2 分 5 秒 · 约 1.9 MB\n跳过 1 段媒体").assertExists()
        // Clicking the second toggle leaves the request with includeSrt false. That choice is also
        // written to the "ui" preferences as exportSrt.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("生成录音").performClick()
        compose.onNodeWithText("正在合成 50%", substring = true).assertExists()
        compose.runOnIdle {
            assertEquals(listOf(ExportRequest(listOf(1L, 2L), "周会", includeText = true, includeSrt = false, skipMedia = true)), started)
            // The default of true makes the assertion fail if the sheet never wrote the key.
            assertFalse(context.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("exportSrt", true))
        }
    }

    /**
     * With now at 14:00 and an end at 15:30, the remaining time is 1 hour 30 minutes.
     */
    @Test fun classModeSaysWhetherAndUntilWhenItRuns() {
        val now = at(14)
        assertEquals("上课或开会时打开，这段时间强制区分说话人", classModeLine(ClassModeState(), now))
        assertEquals("课堂模式进行中，不限时长", classModeLine(ClassModeState(true, null), now))
        assertEquals("课堂模式进行中，还剩 1 小时 30 分，15:30 结束", classModeLine(ClassModeState(true, at(15, 30)), now))
    }
}
