package app.garvimex.ui.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import app.garvimex.ui.settings.SettingsPage

/** One piece of setup, its state, the one-line reason it is missing or done, and where to go to fix it. */
class Step(
    val title: String,
    val hint: String,
    val done: Boolean,
    val page: SettingsPage,
    /** Live progress shown while a step is still running. */
    val progress: String? = null,
    /** Step-specific inline actions. */
    val actions: (@Composable RowScope.() -> Unit)? = null,
)
