/*
 * Runs as a dialog effect's cleanup: it stops listening to lifecycle events, then cancels any
 * recording job still held in the shared state.
 */
package app.garvimex.ui.voiceprint

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlinx.coroutines.Job

class PersonDialogDisposableEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val recording: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        recording.value?.cancel()
    }
}
