/*
 * Starts the full app and taps into settings. It checks that a status row shows the missing key,
 * and that the 夜 theme choice changes the label and stores "Dark" under themeMode. It then checks
 * that the settings list opens the backup page in its unconnected state.
 */
package app.garvimex.ui.settings

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import app.garvimex.GarvimexApp
import app.garvimex.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings list in the started app: its status rows, the theme choice and a page it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class SettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun statusRowsTheThemeChoiceAndAPage() {
        // The settings tab is reached by its label in the app's navigation.
        compose.onNodeWithText("设置").performClick()
        // No provider key has been entered in a fresh app, so the row reads 未填密钥.
        compose.onNodeWithText("未填密钥").performScrollTo().assertExists()
        // The settings list is scrolled until the theme row, which shows 跟随系统 by default, is
        // composed and visible.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("跟随系统"))
        compose.onNodeWithText("夜").performClick()
        compose.onNodeWithText("夜间").assertExists()
        // The theme is written to the ui preferences as the name Dark.
        assertEquals("Dark", compose.activity.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("themeMode", null))
        // The backup entry may lie below the visible part of the list, so the list is scrolled to
        // its title first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(SettingsPage.Backup.title))
        compose.onNodeWithText(SettingsPage.Backup.title).performClick()
        compose.onNodeWithText("还没连接坚果云").assertExists()
    }
}
