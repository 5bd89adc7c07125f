/*
 * Opens the manage view by setting the shared manage flag to true.
 */
package app.garvimex.yuban

import androidx.compose.runtime.MutableState

internal class ShowManageAction(
        private val manage: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        manage.value = true
    }
}
