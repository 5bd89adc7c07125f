/*
 * Calls fetch with the entered endpoint and key and writes the outcome into Compose state: ids, an
 * open menu and a count message on success, an error flag and message on failure. fetching is
 * reset to false however the call ends.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import app.garvimex.transcribe.RemoteModels
import java.util.concurrent.CancellationException

@Suppress("LongParameterList")
suspend fun fetchCustomModels(
    fetch: suspend (String, String) -> RemoteModels,
    endpoint: MutableState<String>, key: MutableState<String>,
    models: MutableState<List<String>>, menu: MutableState<Boolean>,
    message: MutableState<String?>, error: MutableState<Boolean>,
    fetching: MutableState<Boolean>,
) {
    try {
        // The entered endpoint is replaced by the base the models were fetched from.
        val remote = fetch(endpoint.value, key.value)
        endpoint.value = remote.base
        models.value = remote.ids
        menu.value = true
        message.value = "找到 ${models.value.size} 个模型，请选择后保存"
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        error.value = true
        message.value = e.message ?: "拉取失败，可手动填写模型"
    } finally { fetching.value = false }
}
