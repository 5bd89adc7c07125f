package app.garvimex.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.garvimex.ui.theme.Rs
import app.garvimex.ui.transcript.ArrowUpIcon
import app.garvimex.ui.verify.springClick

import kotlinx.coroutines.launch

/**
 * A counter signalling that the current tab was re-selected. Any screen that
 * owns a scrollable list observes it and snaps back to the top. 0 means
 * "no signal".
 */
val LocalTabReselect = compositionLocalOf { 0 }

/** Smoothly returns [state] to the top whenever the active tab is re-selected. */
@Composable
fun ScrollToTopOnReselect(state: LazyListState) {
    // The effect restarts only when the counter changes, so each re-select must produce a new
    // value; an unchanged value triggers no scroll.
    val signal = LocalTabReselect.current
    LaunchedEffect(signal) {
        // Zero is skipped so the first composition does not scroll a freshly shown list.
        if (signal > 0) state.animateScrollToItem(0)
    }
}

/**
 * A glassmorphic circular "scroll to top" button, pinned to the right edge of
 * a list. The frosted body is semi-transparent over a bright hairline rim, so
 * the content beneath reads through it, and in the light theme a shadow lifts
 * it off the page. It fades and springs in once the list is scrolled past a
 * few items, and a tap animates the list back to the top.
 *
 * [state] is the list the button scrolls. [bottomPadding] and [lift] are
 * accepted but not applied to the layout.
 */
@Composable
fun BoxScope.ScrollTopButton(
    state: LazyListState,
    bottomPadding: Dp,
    lift: Dp = 0.dp,
    /** Distance from the right edge. */
    end: Dp = 20.dp,
) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame; the button
    // appears once the fourth item (index 3) is the first visible.
    val show by remember(state) { derivedStateOf { state.firstVisibleItemIndex >= 3 } }
    // Vertical bias 0.42 places the button about 71% of the way down the free space, since (1 +
    // 0.42) / 2 = 0.71.
    AnimatedVisibility(
        visible = show,
        modifier = Modifier
            .align(BiasAlignment(1f, 0.42f))
            .padding(end = end),
        enter = scaleIn(initialScale = 0.6f) + fadeIn(),
        exit = scaleOut(targetScale = 0.6f) + fadeOut(),
    ) {
        val rim = if (c.isDark)
            Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.05f)))
        else
            Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.95f), Color.White.copy(alpha = 0.35f)))
        // The shadow comes before the clip, otherwise clipping would cut it away; zero elevation
        // in the dark theme draws none.
        Box(
            modifier = Modifier
                .size(44.dp)
                .shadow(
                    elevation = if (c.isDark) 0.dp else 14.dp,
                    shape = CircleShape,
                    ambientColor = c.shadow,
                    spotColor = c.shadow,
                )
                .clip(CircleShape)
                .background(c.card.copy(alpha = if (c.isDark) 0.62f else 0.78f))
                .border(1.dp, rim, CircleShape)
                .springClick { scope.launch { state.animateScrollToItem(0) } },
            contentAlignment = Alignment.Center,
        ) {
            ArrowUpIcon(color = c.accent)
        }
    }
}

/**
 * Detects a horizontal swipe and moves the selected tab one step in that
 * direction (forward on a left swipe, back on a right swipe), honouring
 * [count] bounds.
 */
fun Modifier.swipeTabs(count: Int, index: Int, onChange: (Int) -> Unit): Modifier =
    pointerInput(count, index) {
        // The total is reset at each drag start, so only the current gesture counts.
        var drag = 0f
        // 80.dp is converted with the current density, e.g. 220 px at density 2.75.
        val threshold = 80.dp.toPx()
        detectHorizontalDragGestures(
            onDragStart = { drag = 0f },
            onDragEnd = {
                when {
                    // A negative total means a leftward swipe, which moves forward; totals shorter
                    // than the threshold, or a move past either end, do nothing.
                    drag <= -threshold && index < count - 1 -> onChange(index + 1)
                    drag >= threshold && index > 0 -> onChange(index - 1)
                }
            },
            onHorizontalDrag = { _, amount -> drag += amount },
        )
    }
