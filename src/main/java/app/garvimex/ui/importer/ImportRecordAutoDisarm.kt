/*
 * Clears an armed confirmation flag after a wait.
 */
package app.garvimex.ui.importer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** “再点一次”的确认会在 4 秒后过期。 */
internal suspend fun autoDisarm(armed: MutableState<Boolean>) {
    if (armed.value) {
        // If the coroutine is cancelled during this wait, the flag stays armed.
        delay(4000)
        armed.value = false
    }
}
