/*
 * Drives AskSuggestions with a hand-set clock, a key switch and a fake generator that records each
 * recent-events text it receives. It checks how the generated questions are cleaned, how often the
 * generator is called, and the fall back to the examples once the key is gone.
 */
package app.garvimex.ask

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AskSuggestionsTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("ask-suggestions", Context.MODE_PRIVATE)

    @Test
    fun questionsAreCleanedAndMadeAtMostTwiceADaySixHoursApart() = runBlocking {
        val hour = 3_600_000L
        // Takes midnight UTC of that day and adds 8 h, so the refreshes fall at 08:00, 13:00,
        // 15:00 and 22:00 on the same UTC day.
        var clock = 1_700_000_000_000L - 1_700_000_000_000L % (24 * hour) + 8 * hour
        var key = true
        val asked = mutableListOf<String>()
        val suggestions = AskSuggestions(prefs, { key }, { "09:00 周会：周报" }, { recent ->
            asked += recent
            listOf(" 周报交了吗？", "周报交了吗？", "这个问题超过了十二个字所以不要", "周会说了什么？")
        }, now = { clock }, zone = ZoneOffset.UTC)

        suggestions.refresh()
        assertEquals(listOf("周报交了吗？", "周会说了什么？"), suggestions.questions.value)
        clock += 5 * hour
        suggestions.refresh()
        assertEquals(1, asked.size)
        clock += 2 * hour
        // The 15:00 refresh comes 7 h after the first one and calls the generator again. At 22:00
        // the day's two calls are already used, so asked still holds two entries.
        suggestions.refresh()
        clock += 7 * hour
        suggestions.refresh()
        assertEquals(listOf("09:00 周会：周报", "09:00 周会：周报"), asked)
        key = false
        suggestions.refresh()
        assertEquals(AskSuggestions.EXAMPLES, suggestions.questions.value)
    }
}
