/*
 * Checks two About-page behaviours. Taps on the version text count down to unlocking developer
 * options, which is stored in the ui preferences. A crash notice, in turn, exports a problem
 * report built from recorded crashes and then disappears. The second test runs under GarvimexApp,
 * whose AppGraph supplies the stats and updater.
 */
package app.garvimex.ui.settings

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.diagnostics.CrashRecords
import app.garvimex.diagnostics.LocalProblemReports
import app.garvimex.ui.composeHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutPageTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun sevenTapsOnTheVersionUnlockDeveloperOptions() {
        compose.setContent { AboutPage("1.4.2", 0.dp) }
        // substring is true because the version number sits inside a longer label.
        val version = compose.onNodeWithText("1.4.2", substring = true)
        repeat(4) { version.performClick() }
        // Four taps leave three of the seven needed, as the toast says.
        assertEquals("再点 3 下打开开发者选项", ShadowToast.getTextOfLatestToast())
        repeat(3) { version.performClick() }
        assertEquals("已打开开发者选项", ShadowToast.getTextOfLatestToast())
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ui", Context.MODE_PRIVATE)
        // The unlock is persisted in the ui preferences, not just shown.
        assertTrue(prefs.getBoolean("devOptionsUnlocked", false))
    }

    /** A crash shows the notice on the next start; exporting the problem report shares it and hides the notice for good. */
    @Test
    @Config(application = GarvimexApp::class)
    fun aCrashNoticeExportsTheProblemReportAndThenStaysHidden() {
        val app = ApplicationProvider.getApplicationContext<GarvimexApp>()
        val records = CrashRecords(app)
        // Records one crash, so the next LocalProblemReports built from these records has a crash
        // to announce.
        records.record(Thread.currentThread(), IllegalStateException())
        // The next start builds the reports the way GarvimexApp does.
        fun reports() = LocalProblemReports(app, records, stats = AppGraph.stats, updater = AppGraph.updater)
        AppGraph.problemReports = reports()
        compose.setContent { CrashNotice() }
        compose.onNodeWithText("导出问题记录").performClick()
        // The notice goes only once the report went to the share sheet.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("龘办上次意外退出了")).fetchSemanticsNodes().isEmpty() }

        // The export leaves exactly one file under cacheDir/problem-reports.
        val report = File(app.cacheDir, "problem-reports").listFiles()!!.single().readText()
        assertTrue(report.contains("exception=java.lang.IllegalStateException"))
        // A newly built reports object finds no last crash, so hiding the notice is stored rather
        // than kept only in memory.
        assertNull(reports().lastCrashAt.value)
    }
}
