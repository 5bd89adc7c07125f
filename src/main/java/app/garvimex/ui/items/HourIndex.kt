/*
 * Draws a narrow vertical rail with one hour label per slot and lets the user scrub along it to
 * jump between entries. Slots are flattened into one entry list, and prefix sums map slot indices
 * to flat entry indices. Each slot gets a pixel band sized by its entry count, and finger
 * positions are mapped back to entries through the same bands. A single touching index drives the
 * highlighted slot, the accent thumb and the floating label pill, and it is reset to -1 when the
 * finger lifts.
 */
package app.garvimex.ui.items

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import kotlin.math.roundToInt

/**
 * Floor for a slot's band height; it also sets the rail's preferred height per slot and per entry.
 */
private val MIN_SLOT = 24.dp

/**
 * Draggable hour rail. Touching jumps via [onJump] with the entry's key. While touching, a
 * pill with the entry's label follows at the touch height. The slot of the visible entry is
 * highlighted.
 */
@Composable
fun HourIndex(
    slots: List<HourSlot>,
    currentKey: Any?,
    modifier: Modifier,
    onJump: (key: Any?) -> Unit,
) {
    val c = Rs.colors
    val haptic = LocalHapticFeedback.current
    // Read through updated state so the long-lived gesture coroutine always calls the latest
    // callback without restarting the pointer input.
    val jump by rememberUpdatedState(onJump)

    // All entries in order, and the flat index at which each slot starts.
    val flat = remember(slots) { slots.flatMap { it.entries } }
    // Prefix sums with slots.size + 1 items, so slot s covers flat indices starts[s] until
    // starts[s + 1]; entry counts [1, 2, 7] give [0, 1, 3, 10].
    val starts = remember(slots) { buildList(slots.size + 1) { var a = 0; add(a); slots.forEach { a += it.entries.size; add(a) } } }

    // An int state, so writes from the gesture coroutine recompose the highlight, thumb and pill.
    val touching = remember { mutableIntStateOf(-1) }  // entry index under the finger, -1 when idle
    BoxWithConstraints(modifier.fillMaxHeight().width(30.dp)) {
        val density = LocalDensity.current
        val minSlotPx = with(density) { MIN_SLOT.toPx() }
        // Preferred height is the larger of one MIN_SLOT per slot or 0.8 MIN_SLOT per entry,
        // capped by the available height; with 3 slots, 10 entries and 24 px it is max(72, 192) =
        // 192 px.
        val totalH = minOf(constraints.maxHeight.toFloat(), maxOf(slots.size * minSlotPx, flat.size * minSlotPx * 0.8f))

        // Slot heights weighted by entry count, each at least MIN_SLOT.
        val heights = remember(slots, totalH) {
            // Counted as at least 1 so an empty slot list does not divide by zero.
            val n = flat.size.coerceAtLeast(1).toFloat()
            val raw = slots.map { it.entries.size / n * totalH }
            val small = raw.count { it < minSlotPx }
            // Space left once each undersized slot is pinned at minSlotPx, which is then shared
            // among the remaining slots in proportion to their raw heights.
            val freezeTotal = (totalH - small * minSlotPx).coerceAtLeast(0f)
            val growTotal = raw.filter { it >= minSlotPx }.sum().coerceAtLeast(1f)
            // Counts [1, 2, 7] at 192 px give raw [19.2, 38.4, 134.4]; the first is pinned to 24,
            // and the rest scale by 168 / 172.8 to about 37.3 and 130.7, so the bands again total
            // 192.
            raw.map { if (it < minSlotPx) minSlotPx else (it / growTotal * freezeTotal) }
        }
        // Running band tops, with one more item than heights; the final value is the bottom of the
        // last band.
        val tops = remember(heights) { buildList { var t = 0f; add(t); heights.forEach { t += it; add(t) } } }
        // A y above the rail maps to slot 0, and a y below the last top maps to the last slot.
        fun slotAt(y: Float) = tops.indexOfLast { it <= y }.coerceIn(0, slots.lastIndex)
        fun entryAt(y: Float, firstOfSlot: Boolean): Int {
            val s = slotAt(y)
            val n = slots[s].entries.size
            // Capped below 1 so frac * n stays under the slot's entry count; y = 100 in a band
            // from 61.3 with height 130.7 gives frac 0.296, which is entry 2 of 7, flat index 5.
            val frac = ((y - tops[s]) / heights[s]).coerceIn(0f, 0.999f)
            val within = if (firstOfSlot) 0 else (frac * n).toInt()
            return starts[s] + within
        }

        val active = touching.intValue >= 0
        // touched entry while scrubbing, otherwise the entry for currentKey
        val visibleIndex = if (touching.intValue >= 0) touching.intValue else flat.indexOfFirst { it.key == currentKey }
        // Finds the last slot starting at or before the index, so it is -1 when currentKey matches
        // no entry and nothing is highlighted.
        val hiSlot = if (visibleIndex >= 0) starts.indexOfLast { it <= visibleIndex }.coerceIn(0, slots.lastIndex) else -1

        Box(
            Modifier.height(with(density) { totalH.toDp() }).width(30.dp).clip(RoundedCornerShape(15.dp))
                .background(if (active) c.card else c.card.copy(alpha = 0.72f))
                // one gesture: jump whenever the finger moves onto a new entry
                .pointerInput(slots, totalH) {
                    // Restarted whenever slots or totalH change, so slotAt and entryAt always use
                    // the current bands.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        down.consume()
                        // The first touch lands on the slot's first entry rather than the
                        // fractional one, so a tap on an hour opens that hour from its start.
                        var last = entryAt(down.position.y, firstOfSlot = true)
                        touching.intValue = last; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        jump(flat[last].key)
                        // haptic tick when the finger enters a new slot
                        var lastSlot = slotAt(down.position.y)
                        while (true) {
                            val ev = awaitPointerEvent()
                            // Follows only the pointer that started the gesture; the loop ends
                            // when that pointer disappears or is released.
                            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                            if (!ch.pressed) break
                            // Only vertical movement is consumed and acted on, so a purely
                            // horizontal event changes nothing.
                            if (ch.positionChange().y != 0f) {
                                ch.consume()
                                val e = entryAt(ch.position.y, firstOfSlot = false)
                                val s = slotAt(ch.position.y)
                                if (s != lastSlot) { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); lastSlot = s }
                                // The callback fires only when the entry changes, not on every
                                // move event.
                                if (e != last) { last = e; touching.intValue = e; jump(flat[e].key) }
                            }
                        }
                        // Clearing the index hides the pill and returns the highlight and thumb to
                        // currentKey.
                        touching.intValue = -1
                    }
                },
        ) {
            Column(Modifier.fillMaxSize()) {
                // one hour label per slot; the slot of the visible entry is highlighted
                slots.forEachIndexed { i, slot ->
                    val sel = i == hiSlot
                    // Colours animate, so the highlight fades between slots as the scrub moves.
                    val fg by animateColorAsState(if (sel) Color.White else c.textSecondary, label = "hourFg")
                    val bgEnd by animateColorAsState(if (sel) c.accent else c.accent.copy(alpha = 0f), label = "hourBg")
                    // Each label box takes its band's height, so labels sit at the same tops used
                    // for hit testing.
                    Box(Modifier.height(with(density) { heights[i].toDp() }).fillMaxWidth(), Alignment.TopCenter) {
                        Text(
                            slot.hour.toString(),
                            style = RsType.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                            color = fg, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 3.dp).clip(CircleShape).background(bgEnd)
                                .widthIn(min = 22.dp).padding(vertical = 2.dp),
                        )
                    }
                }
            }
            // thumb at the y of the visible entry
            if (visibleIndex >= 0) {
                // Subtracting 9 dp, half the thumb's 18 dp height, centres the thumb on the
                // entry's midpoint.
                val y by animateDpAsState(
                    with(density) { yOf(starts, slots, tops, heights, visibleIndex).toDp() } - 9.dp,
                    label = "thumb",
                )
                Box(
                    Modifier.offset(y = y).padding(start = 2.dp).width(3.dp).height(18.dp)
                        .clip(CircleShape).background(c.accent),
                )
            }
        }

        // label pill beside the rail at the height of the touched entry
        if (touching.intValue >= 0) {
            val aboveY = yOf(starts, slots, tops, heights, touching.intValue)
            Text(
                flat[touching.intValue].label,
                color = Color.White, style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.TopEnd).offset {
                    // Moves the pill 38 dp left of the 30 dp rail's end edge and 18 dp up from the
                    // entry's midpoint; unbounded wrapping lets it grow leftward past the rail's
                    // width up to 260 dp.
                    IntOffset(-38.dp.roundToPx(), (aboveY - 18.dp.toPx()).roundToInt())
                }.wrapContentWidth(Alignment.End, unbounded = true).widthIn(max = 260.dp)
                    .shadow(8.dp, RoundedCornerShape(14.dp))
                    .clip(RoundedCornerShape(14.dp)).background(c.accent).padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

// vertical midpoint of an entry within its slot's band
private fun yOf(starts: List<Int>, slots: List<HourSlot>, tops: List<Float>, heights: List<Float>, index: Int): Float {
    // Uses the same prefix-sum lookup as the highlight, so the thumb and pill stay within the
    // highlighted slot.
    val s = starts.indexOfLast { it <= index }.coerceIn(0, slots.lastIndex)
    val n = slots[s].entries.size.coerceAtLeast(1)
    // Index 5 in a slot starting at flat index 3 with 7 entries, a top of 61.3 and a height of
    // 130.7 gives 61.3 + 130.7 * 2.5 / 7 ≈ 108 px.
    return tops[s] + heights[s] * ((index - starts[s] + 0.5f) / n)
}
