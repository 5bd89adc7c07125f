/*
 * Shows ModelCard over real digest settings and checks two things: the first preset provider is
 * listed, and running the check with no key stored leads to a message asking for one.
 */
package app.garvimex.ui.today

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.ui.composeHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelCardTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun listsTheProvidersAndACheckWithoutAKeyAsksForOne() {
        // Real settings on the application context with a new LlmClient. No key has been saved,
        // which is the case under test.
        val settings = AndroidDigestSettings(ApplicationProvider.getApplicationContext<Context>(), LlmClient())
        compose.setContent { ModelCard(settings) }
        compose.onNodeWithText(settings.presets.first().name).assertExists()
        compose.onNodeWithText("检测").performClick()
        // The check runs asynchronously, so the test polls for up to 5 s for the missing-key
        // message.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("还没填写大模型密钥")).fetchSemanticsNodes().isNotEmpty() }
    }
}
