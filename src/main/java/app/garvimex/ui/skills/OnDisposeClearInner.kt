/*
 * Gives Compose a disposal callback that clears a held reference.
 */
package app.garvimex.ui.skills

import androidx.compose.runtime.DisposableEffectResult

/** 离开组合时把内层引用清为 null。 */
class OnDisposeClearInner(private val setInner: (Nothing?) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        setInner(null)
    }
}
