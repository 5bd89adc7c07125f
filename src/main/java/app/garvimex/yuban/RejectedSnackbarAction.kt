/*
 * Shows a fixed snackbar message, suspending until the snackbar is dismissed.
 */
package app.garvimex.yuban

import androidx.compose.material3.SnackbarHostState

private class RejectedSnackbarAction(private val snackbar: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbar.showSnackbar("已拒绝，任务转「待你确认」")
    }
}
