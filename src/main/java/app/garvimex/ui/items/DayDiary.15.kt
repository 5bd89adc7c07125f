package app.garvimex.ui.items

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.springClick
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 开关：轨道颜色与旋钮位置均带动画，点击整块切换 */
@Composable
private fun Switch(on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    val track by animateColorAsState(
        if (on) c.accent else c.separator,
        label = "track",
    )
    val knobX by animateDpAsState(
        targetValue = if (on) 20.dp else 0.dp,
        animationSpec = spring(
            dampingRatio = 0.65f,
            stiffness = 1500f,
        ),
        label = "knob",
    )
    // Remembered so the click lambda stays the same instance until on or onChange changes.
    val onClick = remember(on, onChange) { { onChange(!on) } }
    Box(
        modifier = Modifier
            .size(50.dp, 30.dp)
            .clip(CircleShape)
            .background(track)
            .springClick(onClick)
            .padding(2.dp),
    ) {
        // Padding leaves 46dp of width inside the 50dp track, so a 26dp knob offset by 20dp sits
        // flush right (20 + 26 = 46).
        Box(Modifier.offset(x = knobX).size(26.dp).clip(CircleShape).background(Color.White))
    }
}

/**
 * 自定义起止日期：Material3 DateRangePicker，上不过今、下不限。
 * 日期与毫秒之间按 UTC 当天 00:00 互转。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RangePickerSheet(
    initial: Pair<LocalDate, LocalDate>,
    onPick: (Pair<LocalDate, LocalDate>) -> Unit,
    onClose: () -> Unit,
) {
    // LocalDate→当天 00:00Z 毫秒
    fun millis(date: LocalDate): Long =
        date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    // This is the inverse of millis(). Reading the value in UTC returns the same calendar date; a
    // zone west of UTC would give the previous day.
    fun day(ms: Long): LocalDate =
        Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

    val c = Rs.colors
    // LocalDate.now() uses the device zone, but the result is encoded like the picker's days, as
    // UTC midnight, so the two compare directly.
    val todayMs = millis(LocalDate.now())
    val state = rememberDateRangePickerState(
        initialSelectedStartDateMillis = millis(initial.first),
        initialSelectedEndDateMillis = millis(initial.second),
        selectableDates = object : SelectableDates {
            // Day values arrive as UTC-midnight millis, so today equals todayMs and is selectable,
            // while tomorrow is todayMs + 86_400_000 and is not. No lower bound applies.
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= todayMs
            override fun isSelectableYear(year: Int) = super.isSelectableYear(year)
        },
    )
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.card,
        dragHandle = {
            Box(Modifier.padding(vertical = 10.dp).size(36.dp, 5.dp).clip(CircleShape).background(c.separator))
        },
    ) {
        Column(Modifier.padding(bottom = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            DateRangePicker(
                state = state,
                modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
                colors = DatePickerDefaults.colors(
                    containerColor = c.card,
                    selectedDayContainerColor = c.accent,
                    todayContentColor = c.accent, todayDateBorderColor = c.accent,
                    dayInSelectionRangeContainerColor = c.accentSoft,
                ),
                title = null,
                headline = null,
                showModeToggle = false,
            )
            val s = state.selectedStartDateMillis
            val e = state.selectedEndDateMillis
            val enabled = s != null && e != null
            // enabled holds only when both ends are non-null, so the !! calls run only after that
            // check.
            val txt = if (enabled) "选好了 · ${rangeText(day(s!!), day(e!!))}" else "请选开始和结束日期"
            // Keyed on s and e so the click acts on the current selection. With either end
            // missing, it does nothing.
            val commit = remember(s, e, onPick) { { if (s != null && e != null) onPick(day(s) to day(e)) } }
            Pill(txt, enabled, Modifier.padding(horizontal = 20.dp).fillMaxWidth(), onClick = commit)
        }
    }
}

private fun rangeText(from: LocalDate, to: LocalDate): String {
    val fmt = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)
    // A one-day range shows a single date followed by the full Chinese weekday name.
    return if (from == to) from.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))
           else "${from.format(fmt)} 至 ${to.format(fmt)}"
}
