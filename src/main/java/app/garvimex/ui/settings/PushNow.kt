/*
 * Pushes one channel at once through repo.pushNow and stores its Result for display. The busy flag
 * is cleared only after the suspending call returns.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState

import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannels

/**
 * 立即推送此渠道，结果写回 resultState 并结束忙碌状态。
 */
internal suspend fun pushChannelNow(
    repo: PushChannels,
    ch: PushChannel,
    resultState: MutableState<Result<String>?>,
    busyState: MutableState<Boolean>,
) {
    resultState.value = repo.pushNow(ch.id)
    busyState.value = false
}
