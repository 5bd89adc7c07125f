/*
 * Checks class mode in AndroidAsrSpeedSettings using an injected clock. Starting it for 45 minutes
 * turns speaker separation off only inside that window. A new instance over the same preferences
 * sees the same end time.
 */
package app.garvimex.transcribe

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidAsrSpeedSettingsTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("asr-speed", Context.MODE_PRIVATE)

    @Test
    fun classModeTurnsSeparationOffOnlyWhileItRunsAndSurvivesARestart() {
        var clock = 1_000_000L
        // The lambda reads clock each time, so later changes to the var move the settings' time.
        val settings = AndroidAsrSpeedSettings(prefs, CoroutineScope(Dispatchers.Unconfined)) { clock }
        settings.startClassMode(45)
        assertTrue(settings.classMode.value.enabled)
        assertFalse(settings.effectiveSeparateSpeakers(clock + 60_000))
        // With a start of 1,000,000 ms, the end is 1,000,000 + 45 × 60,000 = 3,700,000 ms. A point
        // 46 minutes on is past the end, and a point one ms before the start is also outside the
        // window.
        assertTrue(settings.effectiveSeparateSpeakers(clock + 46 * 60_000L))
        assertTrue(settings.effectiveSeparateSpeakers(clock - 1))

        clock += 10 * 60_000L
        // Ten minutes later, a fresh instance reads the stored end time from the same preferences.
        val reopened = AndroidAsrSpeedSettings(prefs, CoroutineScope(Dispatchers.Unconfined)) { clock }
        assertEquals(1_000_000L + 45 * 60_000L, reopened.classMode.value.endsAtMillis)
        reopened.stopClassMode()
        assertFalse(reopened.classMode.value.enabled)
    }
}
