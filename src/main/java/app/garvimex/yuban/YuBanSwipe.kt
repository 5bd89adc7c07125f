/*
 * Wraps a row's content in a box that can only be dragged left, showing a delete hint behind it
 * and calling onDelete when released far enough. The drag offset lives in offsetX and is keyed to
 * taskId, so a slot reused for another task starts at zero. animatedX follows offsetX instantly
 * while dragging and with a spring otherwise. The hint and the content offset both read animatedX.
 * On release the offset is compared to the trigger threshold and then reset, so the row springs
 * back whether or not deletion fires.
 */
package app.garvimex.yuban

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import kotlin.math.roundToInt

@Composable
fun TaskSwipeRow(
    taskId: String,
    enabled: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val colors = Rs.colors
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    // revealPx limits the drag, since the offset is clamped to [-1.5 × revealPx, 0], which is
    // -144dp at most; triggerPx (64dp) is the release threshold for deleting.
    val revealPx = with(density) { 96.dp.toPx() }
    val triggerPx = with(density) { 64.dp.toPx() }
    var offsetX by remember(taskId) { mutableFloatStateOf(0f) }
    var dragging by remember(taskId) { mutableStateOf(false) }
    // The gesture coroutine restarts only when taskId changes, so reading onDelete through this
    // state calls the latest lambda rather than the one captured when the coroutine started.
    val currentOnDelete = rememberUpdatedState(onDelete)
    // snap makes the row follow the finger exactly while dragging; after release, the spring
    // carries it from its last position back to 0.
    val animatedX by animateFloatAsState(
        targetValue = offsetX,
        animationSpec = if (dragging) snap() else spring(dampingRatio = 0.75f, stiffness = 400f),
        label = "taskSwipe"
    )

    Box(modifier = modifier.fillMaxWidth()) {
        // Delete hint revealed behind the row while it is swiped left
        if (animatedX < 0f) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(22.dp))
                    .background(colors.critical)
                    .padding(end = 24.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The label switches at the same -triggerPx threshold that onDragEnd uses, but it
                // tests the animated offset rather than the raw one.
                Text(
                    if (animatedX <= -triggerPx) "松手删除" else "删除",
                    style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
                    color = Color.White
                )
            }
        }

        Box(
            modifier = Modifier
                .offset { IntOffset(animatedX.roundToInt(), 0) }
                .then(
                    if (enabled) Modifier.pointerInput(taskId) {
                        // If enabled is false, no pointerInput is attached and the row cannot be
                        // dragged. In onDragEnd, shouldDelete must be read before offsetX is reset
                        // to 0, or it would always be false.
                        detectHorizontalDragGestures(
                            onDragStart = { dragging = true },
                            onDragEnd = {
                                val shouldDelete = offsetX <= -triggerPx
                                dragging = false
                                offsetX = 0f
                                if (shouldDelete) {
                                    // The haptic pulse and the delete call run after the offset
                                    // has already been set back to 0.
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    currentOnDelete.value.invoke()
                                }
                            },
                            onDragCancel = {
                                dragging = false
                                offsetX = 0f
                            },
                            onHorizontalDrag = { change, amount ->
                                change.consume()
                                offsetX = (offsetX + amount).coerceIn(-revealPx * 1.5f, 0f)
                            }
                        )
                    } else Modifier
                )
        ) {
            // The content is composed after the hint, so it draws on top and covers the hint until
            // it is offset.
            content()
        }
    }
}
