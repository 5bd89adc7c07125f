/*
 * Rebuilds one channel through repo.rebuild and stores its Result for display. The busy flag is
 * cleared only after the suspending call returns.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState

import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannels

/**
 * 重建此渠道，结果写回 resultState 并结束忙碌状态。
 */
internal suspend fun rebuildChannel(
    repo: PushChannels,
    ch: PushChannel,
    resultState: MutableState<Result<String>?>,
    busyState: MutableState<Boolean>,
) {
    resultState.value = repo.rebuild(ch.id)
    busyState.value = false
}
