package app.garvimex.ui.settings

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.garvimex.ui.composeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutPageTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun sevenTapsOnTheVersionUnlockDeveloperOptions() {
        compose.setContent { AboutPage("1.4.2", 0.dp) }
        val version = compose.onNodeWithText("1.4.2", substring = true)
        repeat(4) { version.performClick() }
        assertEquals("再点 3 下打开开发者选项", ShadowToast.getTextOfLatestToast())
        repeat(3) { version.performClick() }
        assertEquals("已打开开发者选项", ShadowToast.getTextOfLatestToast())
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ui", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("devOptionsUnlocked", false))
    }
}
