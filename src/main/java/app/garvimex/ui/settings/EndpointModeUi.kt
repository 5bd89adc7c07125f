/*
 * Bundles an initial CustomEndpointMode, an observable prompt flag with its setter, and a
 * four-string-and-mode save callback.
 */
package app.garvimex.ui.settings

import app.garvimex.transcribe.CustomEndpointMode
import kotlinx.coroutines.flow.StateFlow

class EndpointModeUi(
    val initial: CustomEndpointMode,
    val prompt: StateFlow<Boolean>,
    val setPrompt: (Boolean) -> Unit,
    val save: (String, String, String, CustomEndpointMode) -> Unit,
)
