/*
 * Exercises ListenSheet with a fake capture controller and a fake privacy service, both of which
 * only record what they are asked to do. Capture state is read through the controller's status
 * flow, while the privacy actions are reached through the global AppGraph.privacy. The first test
 * starts listening, reopens the sheet and pauses for two hours. The second checks that deleting
 * recent audio needs a confirming second tap.
 */
package app.garvimex.ui.today

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.garvimex.AppGraph
import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureState
import app.garvimex.capture.CaptureStatus
import app.garvimex.privacy.ForgetPreview
import app.garvimex.privacy.ForgetResult
import app.garvimex.privacy.PrivacyActions
import app.garvimex.ui.composeHost
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ListenSheetTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Only start changes status, to Listening. The other controls only log their call, so the
     * sheet's view of the state stays as constructed.
     */
    private class Capture(state: CaptureState) : CaptureController {
        override val status = MutableStateFlow(CaptureStatus(state, 0L))
        val calls = mutableListOf<String>()
        override fun start() {
            calls += "start"
            status.value = CaptureStatus(CaptureState.Listening, 0L)
        }
        override fun stop() { calls += "stop" }
        override fun pause(minutes: Int) { calls += "pause $minutes" }
        override fun resume() { calls += "resume" }
    }

    /**
     * Only deleteRecent and previewRange return values. Every other action throws, so an
     * unexpected call fails the test.
     */
    private class Privacy : PrivacyActions {
        val recent = mutableListOf<Int>()
        override suspend fun deleteRecent(minutes: Int): ForgetResult {
            recent += minutes
            return ForgetResult(2, 5, 1, 0)
        }
        override suspend fun previewRange(fromMillis: Long, untilMillis: Long) = ForgetPreview(0, 0)
        override suspend fun forgetSegment(segmentId: Long) = error("unused")
        override suspend fun forgetEvent(eventId: Long) = error("unused")
        override suspend fun deleteRange(fromMillis: Long, untilMillis: Long) = error("unused")
        override suspend fun deleteImport(context: android.content.Context, recordId: Long) = error("unused")
    }

    @Test fun startsListeningThenPausesForTheChosenTime() {
        val capture = Capture(CaptureState.Stopped)
        // Held in snapshot state so the dismiss callback can remove the sheet and the test can
        // compose it again.
        var open by mutableStateOf(true)
        compose.setContent { if (open) ListenSheet(capture) { open = false } }
        compose.onNodeWithText("开始聆听").performClick()
        // Starting closes the sheet. Reopening it with status now Listening brings up the pause
        // choices.
        compose.runOnIdle { open = true }
        // onFirst is used because more than one node can carry "2 小时".
        compose.onAllNodesWithText("2 小时").onFirst().performClick()
        compose.onNodeWithText("暂停").performClick()
        // Two hours reach the controller as 120 minutes.
        compose.runOnIdle { assertEquals(listOf("start", "pause 120"), capture.calls) }
    }

    @Test fun deletesTheRecentMinutesOnlyOnTheSecondTap() {
        val privacy = Privacy()
        // ListenSheet takes its privacy actions from the global graph, so the fake is installed
        // there.
        AppGraph.privacy = privacy
        compose.setContent { ListenSheet(Capture(CaptureState.Listening)) {} }
        compose.onNodeWithText("删除最近 10 分钟").performClick()
        // The first tap only arms the button, changing its label to the confirmation text; nothing
        // is deleted yet.
        compose.runOnIdle { assertEquals(emptyList<Int>(), privacy.recent) }
        compose.onNodeWithText("确定删除最近 10 分钟？再点一次").performClick()
        // deleteRecent is a suspend call launched from the tap, so the test waits for it to record
        // its argument.
        compose.waitUntil { privacy.recent.isNotEmpty() }
        assertEquals(listOf(10), privacy.recent)
    }
}
