package app.garvimex.ui.items

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import java.time.LocalDate
import java.time.YearMonth

private val WEEKDAYS = listOf("一", "二", "三", "四", "五", "六", "日")

@Composable
private fun AnimatedVisibilityScope.DatePickerWeekRow(
    start: LocalDate,
    selected: LocalDate,
    today: LocalDate,
    onSelect: (LocalDate) -> Unit,
    ratedDatesState: State<Set<LocalDate>>,
    blockedDatesState: State<Set<LocalDate>>
) {
    // Week row
    Row(Modifier.fillMaxWidth()) {
        // Labels come from the column index, so start must be a Monday for WEEKDAYS[i] to match
        // the date.
        for (i in 0..6) {
            val date = start.plusDays(i.toLong())
            val label = WEEKDAYS[i]
            val isSelected = date == selected
            val isToday = date == today
            // Here blocked dates are shown as rated too; the month grid marks only rated dates.
            val isRated = date in ratedDatesState.value || date in blockedDatesState.value
            // Dates after today are shown but cannot be tapped.
            val isTappable = date <= today
            DayCell(
                date = date,
                weekdayLabel = label,
                isSelected = isSelected,
                isToday = isToday,
                isRated = isRated,
                isTappable = isTappable,
                modifier = Modifier.weight(1f),
                onTap = remember(onSelect, date) { { onSelect(date) } },
            )
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.DatePickerMonthGrid(
    colors: RsColors,
    gridMonth: MutableState<YearMonth>,
    selected: LocalDate,
    today: LocalDate,
    onSelect: (LocalDate) -> Unit,
    ratedDatesState: State<Set<LocalDate>>,
    gridExpanded: MutableState<Boolean>
) {
    // Month grid
    Column(Modifier) {
        // Weekday labels
        val weekHeaders = WEEKDAYS
        Row(Modifier.fillMaxWidth()) {
            weekHeaders.forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = RsType.caption,
                    color = colors.textTertiary,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // Grid rows, weeks starting on Monday
        val firstDay = gridMonth.value.atDay(1)
        val firstWeekday = firstDay.dayOfWeek.value // 1=Mon..7=Sun
        val daysInMonth = gridMonth.value.lengthOfMonth()
        // Leading blanks before day 1 plus the month's days; a month starting on Sunday (value 7)
        // with 31 days needs 6 + 31 = 37 cells.
        val totalCells = firstWeekday - 1 + daysInMonth
        // Ceiling division by 7, so 37 cells give (37 + 6) / 7 = 6 rows and a partly filled last
        // row still gets drawn.
        val rows = (totalCells + 6) / 7
        for (row in 0 until rows) {
            Row(Modifier.fillMaxWidth()) {
                for (col in 0..6) {
                    // Shifts the cell index by the leading blanks: if day 1 is a Wednesday (value
                    // 3), col 0 of row 0 gives -1 (blank) and col 2 gives 1.
                    val dayNum = row * 7 + col - (firstWeekday - 1) + 1
                    if (dayNum < 1 || dayNum > gridMonth.value.lengthOfMonth()) {
                        // Empty cell
                        Spacer(Modifier.weight(1f))
                    } else {
                        val date = gridMonth.value.atDay(dayNum)
                        val isSelected = date == selected
                        val isToday = date == today
                        val isRated = date in ratedDatesState.value
                        val isTappable = date <= today
                        DayCell(
                            date = date,
                            weekdayLabel = null,
                            isSelected = isSelected,
                            isToday = isToday,
                            isRated = isRated,
                            isTappable = isTappable,
                            modifier = Modifier.weight(1f),
                            onTap = remember(onSelect, date) { {
                                // Collapses the grid before passing the tapped date on.
                                gridExpanded.value = false
                                onSelect(date)
                            } },
                        )
                    }
                }
            }
        }
    }
}
