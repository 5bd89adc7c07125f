package app.garvimex.ui.today

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap an hour that has sound to pick it. A long press selects it for the shading
 * instead and gives a long-press haptic; the shading clears when the finger lifts.
 */
class HourBarsPointerHandler(
    private val haptic: HapticFeedback,
    private val width: MutableIntState,
    private val hover: MutableState<Int?>,
    private val totals: List<Int>,
    private val onHour: (Int) -> Unit,
) : PointerInputEventHandler {
    /**
     * onPress runs on every press, so the shading clears on release after a long press too. A long
     * press suppresses onTap. totals needs an entry for every index hourAt returns, or a tap
     * throws.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onPress = { awaitHourBarsPress(it, hover) },
        onLongPress = { offset ->
            hover.value = hourAt(width, offset.x)
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        },
        onTap = { offset ->
            val i = hourAt(width, offset.x)
            if (totals[i] > 0) onHour(i)
        },
    )
}
