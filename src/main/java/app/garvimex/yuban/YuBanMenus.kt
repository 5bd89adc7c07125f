/*
 * Long-pressable cards and the menu anchored to them. ybPressable tracks an element's window-space
 * bounds and passes them to onLongPress, and YbAnchoredMenu takes such a rect as its anchor and
 * places a fixed-width card beside it inside a focusable Popup. Tapping the scrim, or the back
 * press sent through onDismissRequest, calls onDismiss. Tapping an entry calls onDismiss first and
 * then that entry's own action.
 */
package app.garvimex.yuban

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/**
 * Anchored context-menu host: an opaque rounded card shown in a focusable `Popup` over a
 * dimming scrim, dismissed by an outside tap.
 */

/**
 * Attaches a context menu to any card: tap → [onClick], held press →
 * [onLongPress] with the pressed element's window-space rect (the anchor the menu opens
 * above/below).
 */
@Composable
fun Modifier.ybPressable(
    onClick: () -> Unit,
    onLongPress: ((Rect) -> Unit)? = null,
): Modifier {
    val haptic = LocalHapticFeedback.current
    // Updated on every layout pass, so a long press reports the element's current position; it
    // stays Rect.Zero until the first layout.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // pointerInput(Unit) never restarts, so reading through rememberUpdatedState is what lets the
    // gesture detector call the newest lambdas instead of those from the first composition.
    val currentClick by rememberUpdatedState(onClick)
    val currentLongPress by rememberUpdatedState(onLongPress)
    return this
        .onGloballyPositioned { bounds = it.boundsInWindow() }
        .pointerInput(Unit) {
            // When no long-press handler is given, a held press does nothing and gives no haptic
            // feedback.
            detectTapGestures(
                onTap = { currentClick() },
                onLongPress = {
                    val handler = currentLongPress ?: return@detectTapGestures
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    handler(bounds)
                },
            )
        }
}

@Composable
fun YbAnchoredMenu(anchor: Rect, entries: List<YbMenuEntry>, onDismiss: () -> Unit) {
    // An empty list shows no popup at all, so onDismiss is never called from here.
    if (entries.isEmpty()) return

    val colors = Rs.colors
    val density = LocalDensity.current
    val screenW = LocalConfiguration.current.screenWidthDp.dp
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    val menuWidth = 210.dp
    // Estimated height: 48dp per row plus 12dp for the card's 6dp top and bottom padding, so 3
    // entries come to 156dp.
    val menuHeight = (entries.size * 48 + 12).dp
    // The anchor arrives in pixels and is converted to dp so it can be compared with the screen
    // size and the menu size.
    val anchorLeft = with(density) { anchor.left.toDp() }
    val anchorTop = with(density) { anchor.top.toDp() }
    val anchorBottom = with(density) { anchor.bottom.toDp() }

    // On a 360dp-wide screen the upper bound is 360 - 210 - 8 = 142dp, so an anchor at 300dp is
    // pulled back to 142dp. coerceAtLeast keeps that bound at 8dp or more on screens narrower than
    // 226dp, because coerceIn throws when its maximum is below its minimum.
    val offsetX = anchorLeft.coerceIn(8.dp, (screenW - menuWidth - 8.dp).coerceAtLeast(8.dp))
    // The menu opens 6dp below the anchor by default.
    val belowY = anchorBottom + 6.dp
    // Open above the anchor when the menu would run past the bottom of the screen.
    val offsetY = if (belowY + menuHeight > screenH - 12.dp) {
        (anchorTop - menuHeight - 6.dp).coerceAtLeast(8.dp)
    } else {
        // On a 640dp screen, an anchor spanning 500–560dp with 3 entries gives 566 + 156 = 722,
        // which is more than 628, so the card goes to 500 - 156 - 6 = 338dp. The 8dp floor keeps
        // it on screen when the anchor is near the top.
        belowY
    }

    // focusable = true gives the popup key input, so a back press reaches onDismissRequest.
    Popup(
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true, clippingEnabled = false),
    ) {
        // Full-screen dismiss layer.
        Box(modifier = Modifier.fillMaxSize()) {
            // Scrim
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.34f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss,
                    ),
            )

            // Menu card
            Column(
                modifier = Modifier
                    .offset(x = offsetX, y = offsetY)
                    .width(menuWidth)
                    .shadow(18.dp, RoundedCornerShape(18.dp))
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.card)
                    .padding(vertical = 6.dp),
            ) {
                // Each row keeps its own interaction source, and indication = null removes the
                // ripple. onDismiss runs before the entry's action, so the menu is already closing
                // when the action starts.
                entries.forEachIndexed { _, entry ->
                    val interactionSource = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = {
                                    onDismiss()
                                    entry.onClick()
                                },
                            )
                            .padding(horizontal = 18.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Entries marked danger are drawn in the critical colour, and all others
                        // use the normal text colour.
                        Text(
                            text = entry.label,
                            style = RsType.body,
                            color = if (entry.danger) colors.critical else colors.text,
                        )
                    }
                }
            }
        }
    }
}
