/*
 * Tests a provider with the current model and key, stores the result string or failure, then
 * clears the busy flag.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import app.garvimex.digest.LlmProviders
import app.garvimex.digest.SavedProvider

suspend fun testProvider(
    providers: LlmProviders,
    provider: SavedProvider,
    url: String,
    keyArg: String?,
    model: MutableState<String>,
    result: MutableState<Result<String>?>,
    busy: MutableState<Boolean>,
) {
    // A blank provider id is sent as null.
    result.value =
        providers.test(
            if (provider.id.isBlank()) null else provider.id,
            url,
            model.value,
            keyArg,
        )
    busy.value = false
}
