package app.garvimex.ui.items

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garvimex.digest.MemoryRepository
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.verify.RsCard
import com.composables.icons.lucide.Calendar
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Lucide
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

/**
 * Seven labels indexed from Monday, so label i always matches weekStart.plusDays(i) in the week
 * row.
 */
private val WEEKDAYS = listOf("一", "二", "三", "四", "五", "六", "日")
private val NOTE_ORDER = listOf("灵感", "关键信息", "决定", "知识")


@Composable
fun DatePickerStrip(memory: MemoryRepository, date: LocalDate, onPick: (LocalDate) -> Unit) {
    val colors = Rs.colors
    val today = LocalDate.now()
    // Remembered without a key, so the grid stays open across date changes until a grid day or the
    // month label is tapped.
    var showCal by remember { mutableStateOf(false) }
    // one displayed-month state driven by the arrows, so the week row and the month grid
    // always show the same month
    var displayMonth by remember(date) { mutableStateOf(YearMonth.from(date)) }

    // The Monday on or before date; when date is itself a Monday the week starts on date.
    val weekStart = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // Keyed on the month rather than the date, so the flow is re-subscribed only when the week's
    // month changes, not on every recomposition.
    val weekActive by remember(YearMonth.from(weekStart)) {
        memory.activeDays(YearMonth.from(weekStart))
    }.collectAsState(emptySet())
    // The Sunday's month. When the whole week lies in one month, both keys name the same month and
    // both sets hold the same days. A week starting on the 29th of a 31-day month ends on the 4th
    // of the next.
    val weekActive2 by remember(YearMonth.from(weekStart.plusDays(6))) {
        memory.activeDays(YearMonth.from(weekStart.plusDays(6)))
    }.collectAsState(emptySet())
    // Follows the arrows, not the selected date; only the month grid reads it.
    val monthActive by remember(displayMonth) { memory.activeDays(displayMonth) }.collectAsState(emptySet())
    RsCard(padding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)) {
        Column {
            // month header — arrows move one month through the calendar;
            // tapping the label picks today and closes the picker
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The arrows change only displayMonth. The compact week row is built from date, so
                // it keeps showing the selected week.
                IconButton({ displayMonth = displayMonth.minusMonths(1) }, Modifier.size(28.dp)) {
                    Icon(Lucide.ChevronLeft, null, tint = colors.inkSoft, modifier = Modifier.size(18.dp))
                }
                // Shows only the month number, with no year. Picking today changes date, and
                // displayMonth is keyed on date, so it resets to today's month whenever today
                // differs from the old date.
                Text(
                    "${displayMonth.monthValue}月", color = colors.ink, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f).clickable { onPick(today); showCal = false },
                    textAlign = TextAlign.Center,
                )
                IconButton({ displayMonth = displayMonth.plusMonths(1) }, Modifier.size(28.dp)) {
                    Icon(Lucide.ChevronRight, null, tint = colors.inkSoft, modifier = Modifier.size(18.dp))
                }
            }
            if (!showCal) {
                // the compact week row — a Monday-start week can straddle a month boundary,
                // so a day is dotted if either of the two month sets contains it
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    for (i in 0 until 7) {
                        val d = weekStart.plusDays(i.toLong())
                        val active = d in weekActive || d in weekActive2
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                .background(if (d == date) colors.ink else Color.Transparent)
                                .clickable { onPick(d) }
                                .padding(vertical = 3.dp, horizontal = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(WEEKDAYS[i], color = if (d == date) colors.bg else colors.ink3, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                            Text("${d.dayOfMonth}", color = if (d == date) colors.bg else colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Box(
                                Modifier.padding(top = 2.dp).size(4.dp).clip(RoundedCornerShape(2.dp))
                                    .background(if (active && d != date) colors.ink else Color.Transparent)
                            )
                        }
                    }
                }
                // expand into the month grid for the selected date's month
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp).clickable { displayMonth = YearMonth.from(date); showCal = true },
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
                ) {
                    Icon(Lucide.Calendar, null, tint = colors.ink3, modifier = Modifier.size(12.dp))
                    Spacer(Modifier.width(5.dp)); Text("calendar", color = colors.ink3, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                }
            } else {
                // the full month grid for the displayed month
                val lead = displayMonth.atDay(1).dayOfWeek.value - 1          // Monday = 0
                // For a 31-day month starting on a Sunday, lead is 6 and the days fill cells 6 to
                // 36, so all six rows are used.
                val days = displayMonth.lengthOfMonth()
                // a month never needs more than 6 rows of 7 days (lead ≤ 6, days ≤ 31)
                val cells = List(42) { i -> if (i < lead || i >= lead + days) null else displayMonth.atDay(i - lead + 1) }
                Column(Modifier.padding(top = 8.dp)) {
                    // a fixed 6-row grid (unused cells null) so the calendar never changes height
                    // when the displayed month changes length or leading blanks
                    for (week in cells.chunked(7)) Row(Modifier.fillMaxWidth()) {
                        week.forEachIndexed { i, d ->
                            val active = d != null && d in monthActive
                            Box(Modifier.weight(1f).aspectRatio(1f).padding(1.5.dp)) {
                                if (d != null) {
                                    Box(
                                        Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp))
                                            .background(if (d == date) Color(0xFF1A1916) else Color.Transparent)
                                            .clickable { onPick(d); showCal = false },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // mirrors the week strip: any day with entries is a bold dark
                                        // number + a small dot under it; the selected day reverses
                                        // (dark fill, light number)
                                        Text(
                                            "${d.dayOfMonth}", fontSize = 13.sp,
                                            fontWeight = if (active || d == date) FontWeight.Bold else FontWeight.Normal,
                                            color = if (d == date) colors.bg else if (active) colors.ink else colors.line,
                                        )
                                        if (active && d != date) Box(
                                            Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp)
                                                .size(3.dp).background(colors.ink, RoundedCornerShape(50))
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
