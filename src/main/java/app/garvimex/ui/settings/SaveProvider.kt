/*
 * Saves edited provider settings, dismissing on success or storing the failure; busy is cleared
 * either way.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import app.garvimex.digest.LlmProviders
import app.garvimex.digest.SavedProvider

suspend fun saveProvider(
    providers: LlmProviders,
    provider: SavedProvider,
    url: String,
    keyArg: String?,
    name: MutableState<String>,
    model: MutableState<String>,
    balanceUrl: MutableState<String>,
    balancePath: MutableState<String>,
    onDismiss: () -> Unit,
    result: MutableState<Result<String>?>,
    busy: MutableState<Boolean>,
) {
    // runCatching turns an exception from save into a failure, so busy is still reset below.
    runCatching {
        // A blank id becomes null, and a blank trimmed name falls back to the provider's current
        // name.
        providers.save(
            id = provider.id.takeIf { it.isNotBlank() },
            templateId = provider.templateId,
            name = name.value.trim().ifBlank { provider.name },
            baseUrl = url,
            model = model.value,
            key = keyArg,
            balanceUrl = balanceUrl.value,
            balancePath = balancePath.value,
        )
    }
        .onSuccess { onDismiss() }
        .onFailure { result.value = Result.failure(it) }
    busy.value = false
}
