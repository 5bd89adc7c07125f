/*
 * Stores the result of the digest settings model check in UI state, then clears the checking flag.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import app.garvimex.AppGraph
import app.garvimex.digest.ModelCheckItem

suspend fun checkModels(
    checkResult: MutableState<Result<List<ModelCheckItem>>?>,
    checking: MutableState<Boolean>,
) {
    checkResult.value = AppGraph.digestSettings.check()
    checking.value = false
}
