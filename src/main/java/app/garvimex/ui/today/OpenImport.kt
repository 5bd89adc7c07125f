/*
 * Opens an import by storing its id in the state that tracks the opened import.
 */
package app.garvimex.ui.today

import androidx.compose.runtime.MutableState
import app.garvimex.importer.ImportRecord

internal class OpenImport(
    private val openedImport: MutableState<Long?>,
) : (ImportRecord) -> Unit {
    override fun invoke(it: ImportRecord) {
        openedImport.value = it.id
    }
}
