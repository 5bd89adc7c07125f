/*
 * Renders GarvimexTheme in each ThemeMode and compares the colour set it exposes through Rs.colors
 * with the dark and light palettes. Robolectric's "night" qualifier puts the device itself into
 * dark mode.
 */
package app.garvimex.ui.theme

import androidx.compose.ui.test.junit4.createComposeRule
import app.garvimex.ui.composeHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Captures Rs.colors from inside the composition. waitForIdle makes sure the composition has
     * run before the lateinit value is read.
     */
    private fun colorsIn(mode: ThemeMode): RsColors {
        lateinit var seen: RsColors
        compose.setContent { GarvimexTheme(mode) { seen = Rs.colors } }
        compose.waitForIdle()
        return seen
    }

    /**
     * Without the night qualifier the device is in light mode, so a dark result can only come from
     * the forced Dark mode.
     */
    @Test fun lightAndDarkAreForced() {
        assertEquals(DarkRs, colorsIn(ThemeMode.Dark))
    }

    @Test @Config(qualifiers = "night")
    fun systemFollowsTheDeviceNightMode() {
        assertEquals(DarkRs, colorsIn(ThemeMode.System))
    }

    @Test @Config(qualifiers = "night")
    fun lightIgnoresTheDeviceNightMode() {
        assertEquals(LightRs, colorsIn(ThemeMode.Light))
    }
}
