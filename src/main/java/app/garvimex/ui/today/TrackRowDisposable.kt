/*
 * Removes a row's registered bounds from the selection when disposed, like trackRow's onDispose.
 */
package app.garvimex.ui.today

import androidx.compose.runtime.DisposableEffectResult

/** 行离开组合时移除其区域 */
class TrackRowDisposable(
    private val selection: TimelineSelection,
    private val id: Long,
) : DisposableEffectResult {
    override fun dispose() {
        selection.bounds.remove(id)
    }
}
