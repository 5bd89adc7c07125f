/*
 * Asks the providers for a model list with the given URL and key, stores it in UI state, then
 * clears the fetching flag.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import app.garvimex.digest.LlmProviders
import app.garvimex.digest.SavedProvider

suspend fun fetchModels(
    providers: LlmProviders,
    provider: SavedProvider,
    url: String,
    keyArg: String?,
    fetched: MutableState<List<String>?>,
    fetching: MutableState<Boolean>,
) {
    // A blank provider id is passed as null.
    fetched.value =
        providers.models(
            if (provider.id.isBlank()) null else provider.id,
            url,
            keyArg,
        )
    fetching.value = false
}
