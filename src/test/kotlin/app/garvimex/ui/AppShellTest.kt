/*
 * Drives AppShell with five labelled tabs, each showing a plain text. It checks tab switching,
 * reselect counting through LocalTabReselect, and a ShellNav request that jumps to the settings
 * tab. The composeHost rule runs first so that createComposeRule's activity can start.
 */
package app.garvimex.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.garvimex.ui.settings.SettingsPage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun tabsSwitchReselectAndOpenSettingsByRequest() {
        // -1 shows the 事项 content has not composed yet; the first time it appears it reads 0.
        var reselects = -1
        val tabs = listOf("今天", "事项", "原话", "问问", "设置").map { label ->
            label to @androidx.compose.runtime.Composable {
                if (label == "事项") reselects = LocalTabReselect.current
                Text("页面$label")
            }
        }
        compose.setContent { AppShell(tabs) }
        compose.onNodeWithText("页面今天").assertExists()
        compose.onNodeWithText("事项").performClick()
        compose.onNodeWithText("页面事项").assertExists()
        compose.onNodeWithText("页面今天").assertDoesNotExist()
        assertEquals(0, reselects)
        // Tapping the open tab again is a reselect its content sees.
        compose.onNodeWithText("事项").performClick()
        compose.waitForIdle()
        // Reselecting increments the value that the open tab's content reads.
        assertEquals(1, reselects)
        // Another screen asks for a settings page: the page is stored and the shell goes to tab 4.
        ShellNav.openSettings(SettingsPage.Model)
        compose.waitForIdle()
        compose.onNodeWithText("页面设置").assertExists()
        // The requested page stays in ShellNav.settingsPage for the settings content to read.
        assertEquals(SettingsPage.Model, ShellNav.settingsPage.value)
    }
}
