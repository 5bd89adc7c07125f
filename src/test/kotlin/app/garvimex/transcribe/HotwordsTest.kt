/*
 * Checks Hotwords.normalize and merge, and checks HomophoneCorrector with the bundled lexicon on a
 * local result that holds a misheard name.
 */
package app.garvimex.transcribe

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hotword rules and the homophone correction of local results. */
@RunWith(RobolectricTestRunner::class)
class HotwordsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun hotwordsAreNormalizedAndCorrectHomophonesButNotCommonWords() {
        // normalize trims each word, drops blanks and repeats, and drops the 21-character word.
        assertEquals(
            listOf("张三", "世清"),
            Hotwords.normalize(listOf(" 张三 ", "", "张三", "世清", "一".repeat(21))),
        )
        // merge keeps the first list's order and adds only the new words from the second.
        assertEquals(listOf("张三", "李四"), Hotwords.merge(listOf("张三"), listOf("李四", "张三")))
        val heard = AsrResult(listOf(AsrSentence(0, 900, "事情找章三", null)), 900)
        val corrected = app.garvimex.transcribe.local.HomophoneCorrector(
            app.garvimex.transcribe.local.HomophoneLexicon.load(context),
        ).correct(heard, listOf("世清", "张三"))
        // 章三 becomes the hotword 张三. The common word 事情 is left alone, even though 世清 is also a
        // hotword. The original text is kept alongside the corrected one.
        assertEquals("事情找张三", corrected.result.sentences.single().text)
        assertEquals("事情找章三", corrected.result.sentences.single().originalText)
        assertEquals(1, corrected.replacements)
    }
}
