/*
 * Starts the app under Robolectric with GarvimexApp as its application and checks that
 * MainActivity's shell comes up and reacts. StartTest lets its compose rule launch MainActivity,
 * checks the graph's ready flags, saves a screenshot, and then walks the tabs and every
 * SettingsPage through ShellNav. StartIntentsTest launches MainActivity itself for each case,
 * using an intent built from extras or a link, and closes each scenario before the next launch.
 */
package app.garvimex

import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garvimex.ui.ShellNav
import app.garvimex.ui.settings.SettingsPage
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as it starts: GarvimexApp builds the graph and MainActivity shows the shell. `-Dtest=StartTest` writes target/start.png. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * The rule launches MainActivity before the test body runs, so the shell is already composed
     * when the body starts.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun theAppStartsAndEveryTabAndSettingsPageOpens() {
        assertTrue(AppGraph.isReady && AppGraph.isMemoryReady && AppGraph.isTranscribeReady && AppGraph.isBackupReady)
        compose.onNodeWithTag("yuban-tab-bar").assertIsDisplayed()
        // Native graphics mode gives captureToImage real pixels. The PNG is written to
        // target/start.png under the working directory, and the quality argument has no effect on
        // PNG because the format is lossless.
        File("target/start.png").outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // onNodeWithText fails unless exactly one node carries the label, so each tab name must
        // appear only once on screen.
        for (tab in listOf("事项", "原话", "问问", "煜办", "今天")) compose.onNodeWithText(tab).performClick()
        compose.onNodeWithText("设置").performClick()
        // Each settings page composes in the shell without failing.
        for (page in SettingsPage.entries) {
            ShellNav.openSettings(page)
            // Idling after each request lets that page compose before the next page is opened, so
            // a failure shows up on the page that caused it.
            compose.waitForIdle()
        }
    }
}

/** Notification extras open the sheet, page or tab they name. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class StartIntentsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each launch gets a fresh explicit intent, and the caller's use block closes the scenario.
     */
    private fun launch(extras: Intent.() -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply(extras))

    @Test fun notificationExtrasOpenTheirSheetPageOrTab() {
        launch { putExtra("app.garvimex.open_update", true) }.use { compose.onNodeWithText("‹ 设置").assertIsDisplayed() }
        launch { putExtra("open", "reminders") }.use { compose.onNodeWithText("智能体").assertExists() }
        // A day link opens the diary on that day.
        launch { data = Uri.parse("garvimex://day?open=day&date=2026-03-05") }.use { compose.onNodeWithText("3月5日").assertExists() }
    }
}
