/*
 * Holds one app-wide Compose state, openJob, which stays null until set.
 */
package app.garvimex.ui.redo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object RedoUi {
    var openJob by mutableStateOf<String?>(null)
}
