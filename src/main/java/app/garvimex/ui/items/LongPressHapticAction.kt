/*
 * Adapts HapticFeedback to an (Offset) -> Unit callback, so it can serve gesture handlers that
 * report a position.
 */
package app.garvimex.ui.items

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Uzun basma türünde dokunsal geri bildirim verir. */
class LongPressHapticAction(private val haptic: HapticFeedback) : (Offset) -> Unit {
  /**
   * The offset is ignored, and each call plays the same feedback.
   */
  override fun invoke(offset: Offset) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
  }
}
