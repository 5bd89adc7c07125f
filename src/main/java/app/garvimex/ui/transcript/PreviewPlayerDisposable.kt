/*
 * Releases the preview MediaPlayer when the effect leaves composition.
 */
package app.garvimex.ui.transcript

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** 释放预览 MediaPlayer；若仍在播放，先放手播放租约。 */
class PreviewPlayerDisposable(
  private val player: MediaPlayer,
  private val playing: MutableState<Boolean>,
) : DisposableEffectResult {
  override fun dispose() {
    // holdOriginalAudio(false) is called only while playing is still true, and always before the
    // player is released.
    if (playing.value) holdOriginalAudio(false)
    player.release()
  }
}
