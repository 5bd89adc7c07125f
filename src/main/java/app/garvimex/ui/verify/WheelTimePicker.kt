/*
 * Lets the user pick a time of day on two snapping scroll wheels, hours 00–23 and minutes 00–59,
 * over a highlight band behind the centre row. WheelTimeSheet keeps the choice as minutes since
 * midnight, splits it into hour and minute for WheelTimePicker, and rebuilds the total from each
 * onChange. Each Wheel finds its centre item from the list scroll state and reports that index
 * modulo its count whenever it changes.
 */
package app.garvimex.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/**
 * Rows each wheel shows; the selected value is the one in row visible / 2.
 */
private const val VISIBLE = 3
private val ROW = 40.dp

/**
 * 滚轮时间选择：两列 00–23 时 + 00–59 分，snap 滚动 + 居中选中项高亮。
 */
@Composable
fun WheelTimePicker(
    hour: Int,
    minute: Int,
    onChange: (hour: Int, minute: Int) -> Unit,
    modifier: Modifier = Modifier,
    visible: Int = VISIBLE,
) {
    val c = Rs.colors
    // Both start at the passed values; each wheel's callback updates only its own part, then
    // reports both parts together.
    var h = hour
    var m = minute
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // 中间选中高亮带
        Box(
            Modifier
                .width(200.dp)
                .height(ROW)
                .clip(RoundedCornerShape(12.dp))
                .background(c.accentSoft),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Wheel(count = 24, initial = hour, visible = visible) { h = it; onChange(h, m) }
            Text(
                ":",
                color = c.accent,
                style = RsType.title,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            Wheel(count = 60, initial = minute, visible = visible) { m = it; onChange(h, m) }
        }
    }
}

@Composable
private fun Wheel(count: Int, initial: Int, visible: Int, onSelect: (Int) -> Unit) {
    val c = Rs.colors
    val density = LocalDensity.current
    val rowPx = with(density) { ROW.toPx() }
    val base = count * 100 // 大量循环项
    // The list starts 100 cycles in, with the initial value in the centre row: count 60, initial
    // 15 and visible 3 give a first index of 6014 and a centre index of 6015, and 6015 % 60 = 15.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = base + initial - visible / 2)
    val centerIndex by remember {
        derivedStateOf {
            // This is the first visible index plus visible / 2, moved down by one once the first
            // item has scrolled more than half a row out of view.
            listState.firstVisibleItemIndex + (if (listState.firstVisibleItemScrollOffset > rowPx / 2) 1 else 0) + (visible / 2)
        }
    }
    // Keyed on the centre index, so it runs on first composition and again each time a different
    // item reaches the centre.
    LaunchedEffect(centerIndex) { onSelect(centerIndex % count) }
    val fling = rememberSnapFlingBehavior(lazyListState = listState)
    LazyColumn(
        modifier = Modifier.width(72.dp).height(ROW * visible),
        state = listState,
        flingBehavior = fling,
    ) {
        // There are 200 cycles of 0 until count, so the wheel seems to loop, with about 100 cycles
        // of room on each side of the start.
        items(count * 200) { i ->
            val v = i % count
            val selected = i == centerIndex
            Box(Modifier.fillMaxSize().height(ROW), contentAlignment = Alignment.Center) {
                Text(
                    "%02d".format(v),
                    color = if (selected) c.accent else c.textTertiary,
                    style = if (selected) RsType.title.copy(fontWeight = FontWeight.SemiBold) else RsType.body,
                )
            }
        }
    }
}

/** 滚轮时间 sheet。 */
@Composable
fun WheelTimeSheet(
    title: String,
    minutes: Int,
    confirm: String = "确定",
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // Minutes since midnight. For example, 545 gives hour 9 and minute 5, and the button then
    // shows the confirm text followed by 09:05.
    var picked by remember { mutableIntStateOf(minutes) }
    RsSheet(title, "24 小时制，上下滑动选择", onDismiss) {
        val hour = picked / 60
        val minute = picked % 60
        WheelTimePicker(hour = hour, minute = minute, onChange = { h, m -> picked = h * 60 + m })
        ActionButton(
            "$confirm %02d:%02d".format(picked / 60, picked % 60),
            ActionKind.Primary,
            onClick = { onPick(picked) },
        )
    }
}
