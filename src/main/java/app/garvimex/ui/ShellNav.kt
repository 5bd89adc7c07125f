package app.garvimex.ui

import app.garvimex.ui.settings.SettingsPage
import kotlinx.coroutines.flow.MutableStateFlow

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
