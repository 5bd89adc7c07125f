/*
 * Edits one prompt template on PromptsPage over the real LocalPromptTemplates. It then checks that
 * the page marks the prompt as changed and that the repository stored the typed sentence under the
 * "review" key.
 */
package app.garvimex.ui.settings

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.garvimex.prompts.LocalPromptTemplates
import app.garvimex.ui.composeHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromptsPageTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun anEditedPromptIsSavedAndMarked() {
        // Uses the real repository on the test application context, so the final assertion reads
        // what the page actually saved.
        val repo = LocalPromptTemplates(ApplicationProvider.getApplicationContext<Context>())
        compose.setContent { PromptsPage(repo, 0.dp) }
        // Opening the 每日回顾 entry shows its editor. The editor is then the only node with a text
        // action, which onNode requires.
        compose.onNodeWithText("每日回顾").performScrollTo().performClick()
        // performTextInput inserts at the cursor, so the template's existing text stays. For that
        // reason the check below uses contains rather than equality.
        compose.onNode(hasSetTextAction()).performTextInput("多写一句明天的打算。")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.onNodeWithText("已修改").assertExists()
        assertTrue(repo.text("review").contains("多写一句明天的打算。"))
    }
}
