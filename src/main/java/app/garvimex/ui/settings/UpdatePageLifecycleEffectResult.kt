/*
 * Pause-or-dispose handler returned from a resume/pause lifecycle effect. It runs nothing when the
 * lifecycle pauses or the effect is disposed.
 */
package app.garvimex.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class UpdatePageLifecycleEffectResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    // 暂停或销毁时无需处理
    override fun runPauseOrOnDisposeEffect() {}
}
