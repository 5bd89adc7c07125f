package app.garvimex.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.ui.settings.SettingsPage
import kotlinx.coroutines.flow.MutableStateFlow

val MaxContentWidth: Dp = 640.dp
/**
 * Reserved bottom height of 48 + 12 + 16 = 76dp, shared by the fade, player bar, export capsule
 * and undo bar so they stay clear of the tab bar.
 */
val shellBottomPadding: Dp = 48.dp + 12.dp + 16.dp

val ShellFadeHeight: Dp = shellBottomPadding

/**
 * Shared navigation state for the shell: tab switch requests, the settings
 * page to open, and the "forget recent" flag.
 */
object ShellNav {

    /** Last requested tab, paired with a timestamp so repeated requests for the same tab still emit. */
    val request = MutableStateFlow<Pair<Int, Long>?>(null)

    fun go(tab: Int) {
        request.value = tab to System.nanoTime()
    }

    val settingsPage = MutableStateFlow<SettingsPage?>(null)

    fun openSettings(page: SettingsPage) {
        settingsPage.value = page
        // The page is stored before the tab switch, so it is already set when the tab request
        // emits.
        go(4)
    }

    val forgetRecent = MutableStateFlow(false)
}
