/*
 * Walks LocalPromptTemplates' override cycle for the "review" template. save refuses text missing
 * a required placeholder and accepts text that keeps them all. A fresh instance reads the override
 * back and marks it customized, and reset brings back the default text.
 */
package app.garvimex.prompts

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalPromptTemplatesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun anOverrideKeepsThePlaceholdersSurvivesRestartAndResetsToTheShippedText() {
        val templates = LocalPromptTemplates(context)
        val shipped = templates.defaultText("review")
        val placeholders = templates.list.value.first { it.id == "review" }.requiredPlaceholders
        assertTrue(placeholders.isNotEmpty())

        // Dropping a placeholder the prompt needs is refused.
        assertTrue(templates.save("review", "只写这一句").isFailure)
        // Every required placeholder is kept, one per line, after an added sentence.
        val custom = "请简短些。\n" + placeholders.joinToString("\n")
        assertTrue(templates.save("review", custom).isSuccess)

        // A new instance over the same context shows that the override outlives the first
        // instance.
        val restarted = LocalPromptTemplates(context)
        assertEquals(custom, restarted.text("review"))
        assertTrue(restarted.list.value.first { it.id == "review" }.customized)

        restarted.reset("review")
        assertEquals(shipped, restarted.text("review"))
        assertFalse(restarted.list.value.first { it.id == "review" }.customized)
    }
}
