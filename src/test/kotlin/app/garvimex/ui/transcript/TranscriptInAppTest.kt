package app.garvimex.ui.transcript

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.MainActivity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.envsound.EnvSoundRow
import app.garvimex.envsound.LocalEnvSoundRepository
import app.garvimex.transcribe.AudioTrim
import app.garvimex.transcribe.OriginalAudio
import java.io.File
import java.io.IOException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The 原话 day as MainActivity shows it under GarvimexApp: skipped segments, "这是谁" on a line, a failed export, the range chip. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class, qualifiers = "w400dp-h1600dp")
class TranscriptInAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<GarvimexApp>()

    @After fun end() = app.scope.cancel()

    /** A recorded segment of today, with the bundled clip as its audio (ids apart from TranscriptScreenTest's: AppGraph outlives this app). */
    private fun segment(id: Long, status: String, ago: Long = 60_000) = runBlocking {
        val file = File(app.filesDir, "segment-$id.ogg").apply { writeBytes(app.assets.open("asr-test.ogg").readBytes()) }
        val start = System.currentTimeMillis() - ago
        SegmentEntity(id, start, start + 3007, "mic", file.path, file.length(), status = status).also { app.database.capture().segment(it) }
    }

    private fun openTranscripts() = compose.onNode(hasText("原话") and hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()

    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aSegmentThatEnvironmentSoundSkippedIsFoundOnTheDayAndSentBack() {
        // Switched on in an earlier session: switching it on here would fetch its model from a fixed host.
        (AppGraph.envSound as LocalEnvSoundRepository).settings.apply { value = value.copy(enabled = true) }
        val noise = segment(11, "SkippedEnv")
        runBlocking { app.database.envSound().insert(EnvSoundRow(11, noise.startAt, noise.endAt, noise.path, "Skipped", null, "", "", "{}", skipped = true, markMedia = false)) }
        openTranscripts()
        compose.onNodeWithText("已跳过 1 段").performClick()
        compose.onNodeWithText("转写这段").performClick()
        compose.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "已送去转写" }
    }

    @Test
    fun aLongPressedLineIsGivenItsSpeakerThroughWhoIsThis() {
        val seg = segment(12, "Done")
        runBlocking { app.database.transcribe().insertLines(listOf(TranscriptLineEntity(segmentId = 12, startAt = seg.startAt + 200, endAt = seg.startAt + 2_000, text = "下午三点开会", speakerTag = null))) }
        openTranscripts()
        compose.onNodeWithText("下午三点开会").performTouchInput { longClick() }
        compose.onNodeWithText("新的名字，最多 30 个字").performTextInput("老王")
        compose.onNode(hasText("保存") and hasAnySibling(hasText("这是谁"))).performClick()
        compose.waitUntil(20_000) { runBlocking { app.database.transcribe().linesForRedo(12).single().speakerName } == "老王" }
    }

    /** The host's MediaExtractor finds no track in the clip, so the decoder's search for one throws. */
    @Test
    fun aFailedExportSaysSoInTheAppsWordsNotTheRawError() {
        segment(13, "Empty")
        openTranscripts()
        compose.onNodeWithText("没有听到说话").performTouchInput { longClick() }
        compose.onNodeWithText("导出").performClick()
        compose.onNodeWithText("生成录音").performClick()
        waitFor("音频导出失败，请检查录音文件后重试")
    }

    /** The phone's storage refuses the clear: the sheet says so and stays usable. */
    @Test
    fun aClearOfTheOriginalAudioThatFailsSaysSoAndLeavesTheSheetUsable() {
        // A failed segment with no retry left to run is no longer waiting, so its audio can be cleared.
        segment(17, "Failed")
        val audio = AppGraph.originalAudio
        AppGraph.originalAudio = object : OriginalAudio by audio {
            override suspend fun clear(includeStarred: Boolean): AudioTrim = throw IOException("No space left on device")
        }
        openTranscripts()
        compose.onNodeWithText("原声").performScrollTo().performClick()
        compose.onNodeWithText("清除原声").performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("将删除", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("清除").performClick()
        compose.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "清除失败，请稍后再试" }
        compose.onNodeWithText("正在清除…").assertDoesNotExist()
        compose.onNodeWithText("取消").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("清除原声？")).fetchSemanticsNodes().isEmpty() }
    }

    /** In select mode the chip stands by the farthest card in view and selects the range to it. */
    @Test
    fun theRangeChipSelectsTheCardsInView() {
        segment(14, "Empty", 300_000)
        segment(15, "Empty", 200_000)
        segment(16, "Empty", 100_000)
        openTranscripts()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("没有听到说话")).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(hasText("没有听到说话"))[0].performTouchInput { longClick() }
        waitFor("已选 1 件")
        compose.onNode(hasText("选到这儿", substring = true)).performClick()
        waitFor("已选 3 件")
    }
}
