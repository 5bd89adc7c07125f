/*
 * Draws a diary's day view and its export sheet with Jetpack Compose. A date strip switches
 * between a Monday-start week row and a month grid, reads active days from MemoryRepository flows,
 * and reports picks through onPick. dayDiary then fills the caller's LazyColumn in a fixed order:
 * review or make-review card, skill cards, a filtered and grouped timeline, to-do piles, key notes
 * and the raw transcript, optionally recording each lazy key into keysOut in emission order.
 * DiaryExportSheet keeps the range, custom span, quote toggle and busy flag in remembered state,
 * turns them into a from/to pair with rangeDays, and passes that pair to an export action launched
 * in a coroutine. A Material3 range picker feeds the custom span through UTC-midnight millis.
 */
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
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.alpha
import app.garvimex.ui.verify.springClick
import app.garvimex.digest.DayItems
import app.garvimex.digest.ItemStatus
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryItem
import app.garvimex.review.DailyReview
import app.garvimex.skills.SkillCard
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.ui.today.TimelineFilter
import app.garvimex.ui.today.partOfDay
import app.garvimex.ui.today.SwipeEvent
import app.garvimex.ui.today.FilterChips
import app.garvimex.ui.today.timelineFilters
import app.garvimex.ui.skills.SkillCardRow
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.draw.rotate
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.Pill
import androidx.compose.foundation.layout.widthIn
import app.garvimex.ui.verify.formatClock
import android.content.Context
import android.content.Intent
import app.garvimex.diary.DiaryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.ui.unit.Dp
import app.garvimex.transcribe.SegmentTranscript

/** The spans the diary export offers; Custom opens the range picker. */
private enum class Range(val label: String) { Day("这一天"), Week("这一周"), Month("这个月"), Custom("自选") }

/**
 * Weekday labels run from index 0 = Monday to 6 = Sunday, matching the Monday-start weeks of both
 * the week row and the month grid, so WEEKDAYS[i] labels start.plusDays(i).
 */
private val WEEKDAYS = listOf("一", "二", "三", "四", "五", "六", "日")
/**
 * Display order of note categories in the key-notes section; a category missing from this list
 * gets indexOf -1 and therefore sorts ahead of every listed one.
 */
private val NOTE_ORDER = listOf("灵感", "关键信息", "决定", "知识")


/**
 * gridExpanded belongs to this strip alone, while the selected date belongs to the caller and
 * changes only through onPick. Each memory.activeDays flow is remembered under its YearMonth key,
 * so its collection is rebuilt only when that month changes, not on every recomposition or on a
 * pick inside the same month.
 */
@Composable
fun DatePickerStrip(memory: MemoryRepository, date: LocalDate, onPick: (LocalDate) -> Unit) {
    val colors = Rs.colors
    val today = LocalDate.now()
    val gridExpanded = remember { mutableStateOf(false) }
    // The month the grid shows, driven by the arrows while the grid is open.
    val gridMonth = remember(date) { mutableStateOf(YearMonth.from(date)) }
    // weekStart is the Monday on or before date; for a Sunday it steps back six days, so a week
    // that starts in one month can end in the next.
    val weekStart = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // A Monday-start week can straddle a month boundary, so both months' active days are read.
    val startMonthActive = remember(YearMonth.from(weekStart)) { memory.activeDays(YearMonth.from(weekStart)) }
        .collectAsState(emptySet())
    val endMonthActive = remember(YearMonth.from(weekStart.plusDays(6))) { memory.activeDays(YearMonth.from(weekStart.plusDays(6))) }
        .collectAsState(emptySet())
    // After the arrows page, the grid's month can differ from date's month, so its active days
    // come from a separate flow keyed on gridMonth; until a flow first emits, collectAsState
    // yields emptySet and no dots show.
    val monthActive = remember(gridMonth.value) { memory.activeDays(gridMonth.value) }.collectAsState(emptySet())
    RsCard(padding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The arrows page by month while the grid is open, and by week otherwise.
            NavArrow("‹") {
                // Going back has no lower limit in either mode; in week mode it moves the
                // selection itself one week earlier rather than only changing the view.
                if (gridExpanded.value) gridMonth.value = gridMonth.value.minusMonths(1) else onPick(date.minusWeeks(1))
            }
            // The title doubles as the switch between modes: it shows the grid's year and month
            // while expanded, and the selected month and day otherwise.
            Text(
                if (gridExpanded.value) "${gridMonth.value.year}年${gridMonth.value.monthValue}月" else "${date.monthValue}月${date.dayOfMonth}日",
                color = colors.text, style = RsType.headline, textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).springClick { gridExpanded.value = !gridExpanded.value },
            )
            // Forward is allowed only while something later can still be picked: in grid mode
            // while gridMonth is before today's month, in week mode while next Monday is not after
            // today. Example: date on a Wednesday and today the following Tuesday gives weekStart
            // + 7 = that Monday, which is ≤ today, so the arrow is enabled.
            val canForward = if (gridExpanded.value) gridMonth.value < YearMonth.from(today) else weekStart.plusDays(7) <= today
            NavArrow("›", canForward) {
                // Continuing that example, date.plusWeeks(1) lands on the Wednesday after today,
                // so minOf clamps the pick to today and the selection never moves into the future.
                if (gridExpanded.value) gridMonth.value = gridMonth.value.plusMonths(1)
                else onPick(minOf(date.plusWeeks(1), today))
            }
        }
        Spacer(Modifier.height(6.dp))
        // Both bodies hang off the same flag with opposite conditions, so one animates out while
        // the other animates in.
        AnimatedVisibility(!gridExpanded.value) {
            DatePickerWeekRow(weekStart, date, today, onPick, startMonthActive, endMonthActive)
        }
        AnimatedVisibility(gridExpanded.value) {
            DatePickerMonthGrid(colors, gridMonth, date, today, onPick, monthActive, gridExpanded)
        }
    }
}

/**
 * Seven DayCells for the week beginning at start, each with its weekday label; days after today
 * are drawn disabled and ignore taps.
 */
@Composable
private fun AnimatedVisibilityScope.DatePickerWeekRow(
    start: LocalDate,
    selected: LocalDate,
    today: LocalDate,
    onSelect: (LocalDate) -> Unit,
    startMonthActive: State<Set<LocalDate>>,
    endMonthActive: State<Set<LocalDate>>
) {
    // Week row
    Row(Modifier.fillMaxWidth()) {
        for (i in 0..6) {
            val date = start.plusDays(i.toLong())
            val label = WEEKDAYS[i]
            val isSelected = date == selected
            val isToday = date == today
            // A day is marked when active in either month the week spans; the month grid reads one month.
            val isActive = date in startMonthActive.value || date in endMonthActive.value
            // A day is tappable up to and including today; together with the guard inside DayCell,
            // this is what blocks future picks from the week row.
            val isTappable = date <= today
            // The onClick lambda is remembered per onSelect and date, so each cell keeps a stable
            // callback across recompositions instead of getting a fresh lambda each time.
            DayCell(
                date = date,
                label = label,
                selected = isSelected,
                today = isToday,
                active = isActive,
                enabled = isTappable,
                modifier = Modifier.weight(1f),
                onClick = remember(onSelect, date) { { onSelect(date) } },
            )
        }
    }
}

/**
 * Calendar for gridMonth with Monday-first columns, leading and trailing blanks, and a dot on
 * active days; a tap both collapses the grid and reports the pick.
 */
@Composable
private fun AnimatedVisibilityScope.DatePickerMonthGrid(
    colors: RsColors,
    gridMonth: MutableState<YearMonth>,
    selected: LocalDate,
    today: LocalDate,
    onSelect: (LocalDate) -> Unit,
    activeDaysState: State<Set<LocalDate>>,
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
        // Monday..Sunday map to 1..7, so firstWeekday - 1 is the number of blank cells before day
        // 1.
        val firstWeekday = firstDay.dayOfWeek.value // 1=Mon..7=Sun
        val daysInMonth = gridMonth.value.lengthOfMonth()
        val totalCells = firstWeekday - 1 + daysInMonth
        // rows is the ceiling of totalCells / 7. Example: a 31-day month starting on a Wednesday
        // has 2 blanks, so totalCells = 33 and rows = (33 + 6) / 7 = 5.
        val rows = (totalCells + 6) / 7
        for (row in 0 until rows) {
            Row(Modifier.fillMaxWidth()) {
                for (col in 0..6) {
                    // Turns a grid position into a day number. In the same example, row 0, col 0
                    // gives 0 - 2 + 1 = -1 (blank) and col 2 gives 1; row 4, col 6 gives 34 - 2 +
                    // 1 = 33, beyond 31, so it is blank too.
                    val dayNum = row * 7 + col - (firstWeekday - 1) + 1
                    // Out-of-month positions still take a weighted Spacer, so every row keeps
                    // seven equal columns.
                    if (dayNum < 1 || dayNum > gridMonth.value.lengthOfMonth()) {
                        // Empty cell
                        Spacer(Modifier.weight(1f))
                    } else {
                        val date = gridMonth.value.atDay(dayNum)
                        val isSelected = date == selected
                        val isToday = date == today
                        val isActive = date in activeDaysState.value
                        val isTappable = date <= today
                        DayCell(
                            date = date,
                            label = null,
                            selected = isSelected,
                            today = isToday,
                            active = isActive,
                            enabled = isTappable,
                            modifier = Modifier.weight(1f),
                            onClick = remember(onSelect, date) { {
                                // The grid collapses before onSelect runs, so the strip returns to
                                // the week row around the newly picked date.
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

// ═══════════════════════════════════════════════════════════════════════════
//  1 · DAY DIARY
//     · "MEINE LISTEN" pully header + month calendar with segmented dot legend
//     · exact date section headers (FREITAG, 18. JULI) + Streak/Start badges
//     · per-section artwork + title rows (no nav titles) + fade-block pauses
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun NavArrow(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Circular text button; when disabled it greys its glyph and drops taps inside the remembered
    // handler.
    val colors = Rs.colors
    // The wrapper is rebuilt only when enabled or onClick changes; the enabled check happens at
    // tap time inside it.
    val handle = remember(enabled, onClick) {
        {
            if (enabled) {
                onClick()
            }
        }
    }
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(CircleShape)
            .springClick(handle),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = RsType.title,
            color = if (enabled) colors.textSecondary else colors.separator,
        )
    }
}

/**
 * One day of the strip or grid: an optional weekday label, a number disc that fades to the accent
 * colour when selected, and a small dot below on days with activity.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    label: String?,
    selected: Boolean,
    today: Boolean,
    active: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Rs.colors
    // The unselected target is the accent colour at alpha 0 rather than a plain transparent
    // colour, so the spring only fades opacity and keeps the same hue throughout the transition.
    val bg by animateColorAsState(
        if (selected) colors.accent else colors.accent.copy(alpha = 0f),
        spring(stiffness = 400f),
        label = "dayBg",
    )
    // Order matters: a selected day is always white on the accent disc, a disabled day is greyed
    // even if it is today, and only after those checks does today get the accent colour.
    val numFg = when {
        selected -> Color.White
        !enabled -> colors.separator
        today -> colors.accent
        else -> colors.text
    }
    val handle = remember(enabled, onClick) {
        {
            // Taps on disabled days are ignored.
            if (enabled) {
                onClick()
            }
        }
    }
    // Disabled days are dimmed to 60% opacity on top of the grey number colour.
    Column(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.6f)
            .springClick(handle)
            .padding(vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The grid passes null labels because it draws its weekday headers once, above all rows.
        if (label != null) {
            Text(
                text = label,
                style = RsType.caption,
                color = if (today && !selected) colors.accent else colors.textTertiary,
            )
            Spacer(Modifier.height(4.dp))
        }
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                style = RsType.body.copy(
                    fontWeight = if (selected || today) FontWeight.SemiBold else FontWeight.Normal,
                ),
                color = numFg,
            )
        }
        Spacer(Modifier.height(3.dp))
        // The dot keeps its 4dp slot even when transparent, so active and inactive days keep the
        // same height; it is hidden on the selected day.
        Box(
            modifier = Modifier
                .size(4.dp)
                .clip(CircleShape)
                .background(if (active && !selected) colors.accent.copy(alpha = 0.7f) else Color.Transparent),
        )
    }
}

/**  ───────────── shared building blocks ───────────── */

private fun LazyListScope.itemWith(
    list: MutableList<Any>?,
    key: Any,
    content: @Composable LazyItemScope.() -> Unit,
) {
    // Records the key (when a collector is given) before emitting the item.
    list?.add(key)
    // The same key value goes both into list and into the lazy item, so a collected key list
    // matches the items emitted through this helper, in the same order.
    item(key, content = content)
}

/**
 * Render the **whole** selected day into [this] LazyColumn as one scrollable
 * sequence: the review (or the make-review item) → the day's cards → the day timeline →
 * to-dos → key notes → the raw transcript.
 *
 * - [review] non-null  → the lead shows the review.
 * - [events] and [day] loaded but nothing at all for the day → one empty state.
 * - no [review]        → a make-review item when [onGenerate] is set and there are events
 *   or review material.
 */
fun LazyListScope.dayDiary(
    date: LocalDate,
    review: DailyReview?,
    events: List<MemoryEvent>?,
    day: DayItems?,
    lines: List<TranscriptLine>,
    linesOpen: Boolean,
    onToggleLines: () -> Unit,
    onOpenReview: () -> Unit,
    onOpenEvent: (MemoryEvent) -> Unit,
    onOpenItem: (MemoryItem) -> Unit,
    onToggleDone: (MemoryItem) -> Unit,
    onGenerate: (() -> Unit)?,
    generating: Boolean,
    reviewInfo: ReviewInfo?,
    newestFirst: Boolean,
    onToggleOrder: () -> Unit,
    // When non-null, collects this screen's lazy-item keys in the order they're emitted.
    // Null = no-op.
    keysOut: MutableList<Any>? = null,
    // The day's skill cards.
    cards: List<SkillCard> = emptyList(),
    onOpenCard: (SkillCard) -> Unit = {},
    // When non-null and the day has events, the cards item shows even without cards.
    onMakeCard: (() -> Unit)? = null,
    // Swipe actions on an activity row.
    onStar: (MemoryEvent) -> Unit = {},
    onDelete: (MemoryEvent) -> Unit = {},
    // The timeline's filter; TimelineFilter.All shows every event.
    filter: TimelineFilter = TimelineFilter.All,
    onFilter: ((TimelineFilter) -> Unit)? = null,
) {
    // Shared bottom spacing for each top-level section.
    val dayEdge = Modifier.padding(bottom = 16.dp)
    // env merges the three to-do piles; a null day yields an empty list, so a day that has not
    // loaded yet shows no to-do section.
    val env = day?.mentioned.orEmpty() + day?.due.orEmpty() + day?.done.orEmpty()
    val notes = day?.notes.orEmpty()

    // Nothing at all for this day — one empty state.
    if (events != null && day != null && review == null && events.isEmpty() && env.isEmpty() &&
        notes.isEmpty() && lines.isEmpty() && cards.isEmpty()
    ) {
        // The empty state appears only after events and day have both loaded (non-null) and every
        // source, including transcript lines and cards, is empty; the return that follows keeps
        // any other section from being emitted.
        itemWith(keysOut, "empty") { Box(dayEdge, contentAlignment = Alignment.TopStart) { EmptyDay(date) } }
        return
    }

    // ① The review lead when a review exists; otherwise the make-review item when there is
    //    something to review from.
    if (review != null) {
        // A review always wins over the make-review item, whatever events exist.
        itemWith(keysOut, "review") {
            Box(dayEdge, contentAlignment = Alignment.TopStart) { ReviewLead(review, generating, reviewInfo, onOpenReview, onGenerate) }
        }
    } else if (onGenerate != null && (events.orEmpty().isNotEmpty() || reviewInfo?.hasMaterial == true || reviewInfo?.note != null)) {
        itemWith(keysOut, "reviewMake") {
            Box(dayEdge, contentAlignment = Alignment.TopStart) { MakeReview(date, generating, reviewInfo, onGenerate) }
        }
    }

    // ② The day's skill cards. Shown when the day has cards, or when there are events
    //    and a new card can be made.
    if (cards.isNotEmpty() || (events.orEmpty().isNotEmpty() && onMakeCard != null)) {
        // With no cards, the section still appears when events exist and onMakeCard is set, so
        // there is a place to make the first card.
        itemWith(keysOut, "cards") {
            Box(dayEdge, contentAlignment = Alignment.TopStart) { DayCards(cards, onOpenCard, onMakeCard) }
        }
    }

    // ③ The day timeline, filtered, sorted newest or oldest first and grouped by part of day.
    val evs = events
    if (evs != null && evs.isNotEmpty()) {
        // TimelineFilter.All skips filtering; any other filter keeps only the events its matches
        // accepts, while the header still gets the full list for its counts and chip options.
        val filteredEvents = if (filter == TimelineFilter.All) evs else evs.filter { filter.matches(it) }
        // dayDiaryHeader emits its item directly rather than through itemWith, so its key is
        // recorded here by hand, before the item, to keep keysOut in emission order.
        keysOut?.add("tlTitle")
        dayDiaryHeader(evs, filter, filteredEvents, onFilter, newestFirst, onToggleOrder)
        // Sorting comes before grouping because Kotlin's groupBy keeps the first-seen order of
        // keys and of elements within each group, so banners and their rows follow the chosen time
        // direction.
        val ordered = if (newestFirst) filteredEvents.sortedByDescending { it.startAt } else filteredEvents.sortedBy { it.startAt }
        val byPart = ordered.groupBy { partOfDay(it.startAt) }
        byPart.forEach { (part, group) ->
            // Part-of-day banner — its own item; its rows are registered as individual keys.
            keysOut?.add("tl$part")
            dayDiaryStickyHeader(part, group)
            // Grouped activity rows. Each row carries its own corner radius + card fill, so
            // the group reads as one card.
            if (keysOut != null) keysOut.addAll(group.map { "ev${it.id}" })
            // Each event is its own lazy item keyed by its id, so rows stay separate items that
            // can scroll and recompose on their own.
            items(group.size, key = { "ev${group[it].id}" }) { idx ->
                val ev = group[idx]
                // The event's position inside its part-of-day group, used for corner rounding,
                // padding and whether a divider follows.
                val i = group.indexOf(ev)
                val last = i == group.lastIndex
                // Only the first row rounds its top corners and only the last rounds its bottom,
                // so stacked rows read as one 22dp card; a group of one event is both first and
                // last and gets all four corners.
                val tr = if (i == 0) 22.dp else 0.dp
                val br = if (last) 22.dp else 0.dp
                val shape = RoundedCornerShape(topStart = tr, topEnd = tr, bottomEnd = br, bottomStart = br)
                Column(
                    Modifier.padding(bottom = if (last) 16.dp else 0.dp)
                        .clip(shape).background(Rs.colors.card)
                        .padding(top = if (i == 0) 4.dp else 0.dp, bottom = if (last) 4.dp else 0.dp),
                ) {
                    // Swipe the row to star or delete the event.
                    SwipeEvent(ev, onStar = { onStar(ev) }, onDelete = { onDelete(ev) }) { onOpenEvent(ev) }
                    // Divider between rows, inset 76dp from the start; the last row gets the
                    // group's bottom padding instead.
                    if (!last) Box(Modifier.padding(start = 76.dp, end = 18.dp).fillMaxWidth().height(0.5.dp).background(Rs.colors.separator))
                }
            }
        }
    }

    // ④ The day's to-dos: the mentioned, due and done piles, each with its done toggle.
    if (env.isNotEmpty()) {
        itemWith(keysOut, "todo") {
            Column(dayEdge) {
                SectionTitle("待办", null)
                RsCard(padding = PaddingValues(vertical = 2.dp)) {
                    // day!! holds here because env is non-empty only when day was non-null.
                    val piles = listOf("当天提到" to day!!.mentioned, "当天到期" to day.due, "当天完成" to day.done)
                    // first tracks whether a pile has been drawn yet, so a separator goes only
                    // between non-empty piles and never above the first one.
                    var first = true
                    piles.forEach { (label, list) ->
                        if (list.isEmpty()) return@forEach
                        if (!first) Box(Modifier.fillMaxWidth().height(0.5.dp).background(Rs.colors.separator))
                        first = false
                        GroupLabel(label, list.size)
                        // Items in the "约定" category are passed as inactive unless already done;
                        // items in every other category are active.
                        list.forEachIndexed { i, it ->
                            ItemRow(it, isActive = it.category != "约定" || it.status == ItemStatus.Done, onToggle = { onToggleDone(it) }, onClick = { onOpenItem(it) })
                            // Inset dividers go between items of one pile; the last item has none
                            // because a pile separator or the card edge follows.
                            if (i != list.lastIndex) Box(Modifier.padding(start = 52.dp).fillMaxWidth().height(0.5.dp).background(Rs.colors.separator))
                        }
                    }
                }
            }
        }
    }

    // ⑤ The day's key notes (灵感 → 关键信息 → 决定 → 知识), tappable to open the item.
    notes.groupBy { it.category }.toList().sortedBy { NOTE_ORDER.indexOf(it.first) }.forEach { (cat, group) ->
        keysOut?.add("note$cat")
        // Each category becomes one lazy item keyed "note" plus the category name, matching the
        // key recorded just above. sortedBy is stable, so categories with equal rank, such as
        // several unlisted ones all at -1, keep their first-appearance order.
        dayDiaryGroup(cat, group, dayEdge, onOpenItem)
    }

    // ⑥ Raw transcript at the END — a header that toggles the lines open.
    //    Hidden entirely when the day has no raw lines.
    if (lines.isNotEmpty()) {
        // The header is emitted whenever there are lines, but the individual lines become items
        // only while linesOpen is true, so collapsing removes them from the list.
        itemWith(keysOut, "linesHead") { Box(dayEdge, contentAlignment = Alignment.TopStart) { LinesHeader(lines.size, linesOpen, onToggleLines) } }
        // Line keys are recorded under the same linesOpen condition as the items below, keeping
        // keysOut equal to what is actually emitted.
        if (linesOpen) { if (keysOut != null) keysOut.addAll(lines.map { "line${it.id}" }) }
        if (linesOpen) items(lines.size, key = { "line${lines[it].id}" }) { idx -> val l = lines[idx]; Box(Modifier.padding(bottom = 12.dp), contentAlignment = Alignment.TopStart) { LineRow(l) } }
    }
}

/**
 * Timeline heading item: title, count, order toggle, optional filter chips, and a message when the
 * filter leaves nothing.
 */
private fun LazyListScope.dayDiaryHeader(
    items: List<MemoryEvent>,
    filter: TimelineFilter,
    filteredItems: List<MemoryEvent>,
    onFilterSelect: ((TimelineFilter) -> Unit)?,
    newestFirst: Boolean,
    onOrderToggle: () -> Unit,
) {
    item("tlTitle") {
        Column {
            // 标题 + 总数 + 时间顺序胶囊
            Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("时间线", style = RsType.headline, color = Rs.colors.text)
                // Shows the plain total when the filter removes nothing, otherwise filtered/total;
                // 3 matches out of 8 events gives "  3/8 件".
                val counts = if (filteredItems.size == items.size) "  ${items.size} 件事" else "  ${filteredItems.size}/${items.size} 件"
                Text(counts, style = RsType.caption, color = Rs.colors.textTertiary, modifier = Modifier.weight(1f))
                OrderToggle(newestFirst = newestFirst, onToggle = onOrderToggle)
            }
            // 过滤胶囊
            onFilterSelect?.let { select ->
                FilterChips(
                    options = timelineFilters(items, filter),
                    selected = filter,
                    onSelect = select,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            // With filteredItems empty, dayDiary emits no part-of-day groups below, so this line
            // is the only feedback for a filter that matches nothing.
            if (filteredItems.isEmpty()) {
                Text(
                    "这一天没有“${filter.label}”的事",
                    style = RsType.subhead,
                    color = Rs.colors.textTertiary,
                    modifier = Modifier.padding(start = 4.dp, bottom = 12.dp),
                )
            }
        }
    }
}

/**
 * 当日分组的小标题：日期与件数。
 */
private fun LazyListScope.dayDiaryStickyHeader(dateLabel: String, items: List<MemoryEvent>) {
    // The key "tl" plus the label must match the key dayDiary records into keysOut for this
    // banner.
    item("tl$dateLabel") {
        Text(
            "$dateLabel · ${items.size} 件",
            style = RsType.caption.copy(fontWeight = FontWeight.Medium),
            color = Rs.colors.textTertiary,
            modifier = Modifier
                .padding(start = 4.dp, top = 4.dp, bottom = 8.dp),
        )
    }
}

/**
 * One key-notes section: a title with the count, then a card listing each item, where the only
 * action is opening the item.
 */
private fun LazyListScope.dayDiaryGroup(
    dateLabel: String,
    items: List<MemoryItem>,
    modifier: Modifier,
    onItemClick: (MemoryItem) -> Unit,
) {
    item("note$dateLabel") {
        Column(modifier = modifier) {
            SectionTitle(dateLabel, trailing = "${items.size} 条")
            RsCard(padding = PaddingValues(vertical = 2.dp)) {
                // Items here are passed as inactive with a no-op toggle, so notes cannot be
                // checked off from this list.
                items.forEachIndexed { i, item ->
                    ItemRow(
                        item,
                        false,
                        onToggle = { },
                        onClick = { onItemClick(item) },
                    )
                    if (i != items.lastIndex) {
                        Box(
                            modifier = Modifier
                                .padding(start = 18.dp)
                                .fillMaxWidth()
                                .height(0.5.dp)
                                .background(Rs.colors.separator),
                        )
                    }
                }
            }
        }
    }
}

// Lists a day's skill cards under a count header, with an optional action to make one
// and a hint when there are none.
@Composable
private fun DayCards(list: List<SkillCard>, onOpen: (SkillCard) -> Unit, onMake: (() -> Unit)?) = Column {
    // The count text takes the remaining width even when empty, so the make button stays at the
    // row's end.
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("卡片", style = RsType.headline, color = Rs.colors.text)
        Text(if (list.isEmpty()) "" else "  ${list.size} 张", style = RsType.caption, color = Rs.colors.textTertiary, modifier = Modifier.weight(1f))
        // The make action appears only when a callback is supplied.
        if (onMake != null) Text(
            "＋ 生成", style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = Rs.colors.accent,
            modifier = Modifier
                .springClick(onClick = onMake).clip(CircleShape)
                .background(Rs.colors.accentSoft).padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
    // With no cards only the hint is shown; the card list is drawn only when there is something in
    // it.
    if (list.isEmpty()) {
        Text(
            "会议、收工打卡这些技能卡会出现在这里，也可以点“＋ 生成”手动给这天做一张。",
            style = RsType.caption, color = Rs.colors.textTertiary, modifier = Modifier.padding(horizontal = 4.dp),
        )
    } else {
        RsCard(padding = PaddingValues(vertical = 2.dp)) {
            list.forEachIndexed { i, card ->
                SkillCardRow(card, modifier = Modifier.springClick { onOpen(card) })
                if (i != list.lastIndex) {
                    Box(
                        Modifier
                            .padding(start = 64.dp)
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(Rs.colors.separator),
                    )
                }
            }
        }
    }
}

/**
 * Pill that flips the timeline order; the arrow glyph spins 180° in newest-first mode so it points
 * up, and the label switches between the two orders.
 */
@Composable
private fun OrderToggle(newestFirst: Boolean, onToggle: () -> Unit) {
    val c = Rs.colors
    val chev by animateFloatAsState(if (newestFirst) 180f else 0f, spring(stiffness = 400f), label = "order")
    Row(
        Modifier.clip(CircleShape).background(c.card).springClick(onToggle)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("↓", color = c.accent, style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.rotate(chev))
        Spacer(Modifier.width(4.dp))
        Text(
            if (newestFirst) "新的在上" else "早的在上", color = c.textSecondary,
            style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Section heading with an optional right-aligned trailing text such as a count.
 */
@Composable
private fun SectionTitle(title: String, trailing: String?) {
    val c = Rs.colors
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom) {
        Text(title, color = c.text, style = RsType.headline)
        Spacer(Modifier.weight(1f))
        trailing?.let { Text(it, color = c.textTertiary, style = RsType.caption) }
    }
}

/**
 * Small pile caption in the form "name · count".
 */
@Composable
private fun GroupLabel(name: String, n: Int) {
    val c = Rs.colors
    Text("$name · $n", color = c.textTertiary,
        style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 2.dp))
}

/**
 * Review card: a tap opens the full review, and the card also shows a one-line lead and the
 * regenerate control.
 */
@Composable
private fun ReviewLead(review: DailyReview, generating: Boolean, info: ReviewInfo?, onOpen: () -> Unit, onGenerate: (() -> Unit)?) {
    val c = Rs.colors
    // Prefer the first line of the one-line summary section, falling back to the brief.
    val lead = review.sections.firstOrNull { it.title == "一句话" }?.lines?.firstOrNull() ?: review.brief
    // Keyed on generatedAt, so retryConfirm goes back to false each time a new review is generated, but
    // keeps its value across recompositions of the same review.
    val retryConfirm = remember(review.generatedAt) { mutableStateOf(false) }
    // The whole card is clickable to open the review; the regenerate text inside carries its own
    // click.
    RsCard(modifier = Modifier.springClick(onOpen), padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        color = c.accentSoft) {
        ReviewLeadContent(c, lead, generating, info, review, onGenerate, retryConfirm)
    }
}

// Content of the review lead card: header, headline, link and the regenerate button.
@Composable
private fun ColumnScope.ReviewLeadContent(
    colors: RsColors,
    headline: String,
    regenerating: Boolean,
    info: ReviewInfo?,
    review: DailyReview,
    onRedoReview: (() -> Unit)?,
    retryConfirm: MutableState<Boolean>,
) {
    // 标题行（当天回顾 · 生成时间）
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Header row: a fixed label followed by the formatted generation time.
        Text("当天回顾", style = RsType.caption.copy(fontWeight = FontWeight.Medium),
            color = colors.accent)
        Text(
            " · ${formatStamp(review.generatedAt)} 生成",
            style = RsType.caption, color = colors.textTertiary,
        )
            }
    Spacer(Modifier.height(6.dp))
    Text(headline, style = RsType.headline.copy(fontWeight = FontWeight.Medium),
        color = colors.text)
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("查看完整回顾 ›",
            style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
            color = colors.accent, modifier = Modifier.weight(1f,))
        // 重新生成：先点一次确认，再点一次执行
        if (onRedoReview != null) {
            // While a run is in progress the label reads as generating, whatever the confirm
            // state.
            val label = when {
                regenerating -> "正在生成…"
                retryConfirm.value -> "确定重新生成？"
                else -> "重新生成"
            }
            Text(label,
                style = RsType.caption.copy(fontWeight = FontWeight.Medium),
                color = colors.accent,
                modifier = Modifier
                    .clip(CircleShape).background(colors.card)
                    .springClick {
                        // Two-step regenerate: the first tap only arms retryConfirm, and the
                        // second calls onRedoReview and disarms it. Taps during a run are ignored,
                        // so this control cannot start a second run.
                        if (!regenerating) {
                            if (retryConfirm.value) { onRedoReview(); retryConfirm.value = false } else retryConfirm.value = true
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
            
        }
    }
    // The status or error line sits under the rest of the card.
    ReviewNote(regenerating, info)
}

/**
 * Status line under review cards: shows the stage text while generating and the stored note
 * otherwise, and disappears when the chosen text is null.
 */
@Composable
private fun ReviewNote(generating: Boolean, info: ReviewInfo?) {
    val colors = Rs.colors
    val note: String? = if (generating) info?.stage else info?.note
    AnimatedVisibility(visible = note != null) {
        // The empty-string fallback matters only during the exit animation, when note is already
        // null but the text is still being animated out.
        val effectiveNote = note ?: ""
        // Critical red is used only for a note shown while not generating and not marked soft,
        // with soft == null counting as not soft; stage text during generation is always the
        // secondary colour.
        val noteColor = if (!generating && info?.soft != true) colors.critical
        else colors.textSecondary
        Text(
            effectiveNote,
            style = RsType.caption, color = noteColor,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

/**
 * Placeholder card with three states: status loading, no material with a recheck button, or
 * material with the generate button, its stage and error.
 */
@Composable
private fun MakeReview(date: LocalDate, generating: Boolean, info: ReviewInfo?, onGenerate: () -> Unit) {
    // isMissing is true only once info has loaded and reports no material; a null info is the
    // loading state.
    val colors = Rs.colors
    val isMissing = info != null && !info.hasMaterial
    RsCard(color = colors.accentSoft, padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) {
        if (info == null) {
            // 状态未加载：占位
            Text("${date}\n正在查看这天的时间线…",
                style = RsType.callout, color = colors.textSecondary)
        } else if (isMissing) {
            // 缺素材：提示 + 重新检查按钮
            Text("${date}\n这天暂无可复盘的记录",
                style = RsType.callout, color = colors.textSecondary,
                modifier = Modifier.fillMaxWidth(),)
            
            Spacer(Modifier.height(10.dp))
            // 重试按钮
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The recheck button reuses onGenerate and does nothing while a run is going.
                Text(
                    if (generating) "正在加载…" else "重新检查",
                    style = RsType.callout.copy(fontWeight = FontWeight.Medium),
                    color = colors.accent,
                    modifier = Modifier
                        .clip(CircleShape).background(colors.card)
                        .springClick { if (!generating) onGenerate() }
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                )
                }
        } else {
            // 有素材：生成按钮、进度和错误
            makeReviewContent(false, generating, info, onGenerate, colors, date, this)
        }
    }
}

// Card body for a day without a written review: explanation, a generate pill and the review note.
@Composable
private fun makeReviewContent(
    hasReview: Boolean,
    generating: Boolean,
    info: ReviewInfo?,
    onGenerate: () -> Unit,
    c: RsColors,
    date: LocalDate,
    mod: ColumnScope,
) {
    // The ColumnScope is passed in as mod and entered with with(), which makes Modifier.weight
    // available inside this plain composable.
    with(mod) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "这天还没有回顾",
                    color = c.text,
                    style = RsType.body.copy(fontWeight = FontWeight.SemiBold)
                )
                // The detail text is chosen by hasReview first; otherwise a date equal to today
                // gets the nightly-generation wording and any other date the catch-up wording.
                val detail = if (hasReview) {
                    // This branch requires non-null info, because the covered window comes from
                    // it.
                    val window = info!!.window
                    "这天的回顾覆盖 $window，这段时间里没有可写的事"
                } else if (date == LocalDate.now()) {
                    "每晚会自动生成，也可以现在先生成一版"
                } else {
                    "可以现在补生成"
                }
                Text(
                    detail,
                    color = c.textSecondary,
                    style = RsType.caption
                )
            }

            // The generate pill appears only when hasReview is false; it is unfilled and ignores
            // taps while generating.
            if (!hasReview) {
                Spacer(Modifier.width(10.dp))
                Pill(
                    text = if (generating) "生成中…" else "生成回顾",
                    filled = !generating,
                    onClick = { if (!generating) onGenerate() }
                )
            }
        }

        // The status line shows when there is no review yet or a run is in progress.
        if (!hasReview || generating) {
            ReviewNote(generating, info)
        }
    }
}

/**
 * Caption-style hint indented 4dp, the same start inset as section titles.
 */
@Composable
fun Hint(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp),
        color = Rs.colors.textTertiary,
        style = RsType.caption
    )
}

@Composable
private fun EmptyDay(date: LocalDate) {
    val c = Rs.colors
    // Compares against today's local date, so today gets a different message from any other day.
    val label = if (date == LocalDate.now()) {
        "今天还没有整理出内容"
    } else {
        "这天没有记录"
    }
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        color = c.textTertiary,
        style = RsType.subhead,
        textAlign = TextAlign.Center
    )
}

/** Clickable header of the transcript lines; the arrow turns a quarter when expanded. */
@Composable
private fun LinesHeader(
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // The chevron turns 90° while expanded.
    val colors = Rs.colors
    val arrow by animateFloatAsState(
        if (expanded) 90f else 0f,
        spring(stiffness = 400f),
        label = "lines",
    )
    // The whole card toggles the lines, and the count next to the title is the number of lines
    // passed in.
    RsCard(
        modifier = Modifier.springClick(onToggle),
        padding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("原话", color = colors.text, style = RsType.body.copy(fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.width(8.dp))
            Text("$count 句", color = colors.textTertiary, style = RsType.subhead)
            Spacer(Modifier.weight(1f))
            Text(
                "›",
                color = colors.textTertiary,
                style = RsType.title,
                modifier = Modifier.rotate(arrow),
            )
        }
    }
}

/** One transcript line: its start time beside the optional speaker name and the text. */
@Composable
private fun LineRow(line: TranscriptLine) {
    // Transcript row: the clock time on the left, the optional speaker and the text on the right.
    val colors = Rs.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The time column is at least 44dp wide, so the text of every line starts at the same x
        // whatever the width of the time string.
        Text(
            formatClock(line.startAt),
            color = colors.textTertiary,
            style = RsType.caption,
            modifier = Modifier.widthIn(min = 44.dp).padding(top = 2.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            // The speaker "我" is drawn in the accent colour to set it apart from other speakers;
            // lines without a speaker show only their text.
            line.speakerName?.let {
                Text(
                    it,
                    color = if (it == "我") colors.accent else colors.textSecondary,
                    style = RsType.caption.copy(fontWeight = FontWeight.Medium),
                )
            }
            Text(line.text, color = colors.text, style = RsType.body)
        }
    }
}

/** Card content of the export sheet: range choice, shown date span and the "附上原话" toggle. */
@Composable
private fun ColumnScope.ExportSheetContent(
    colors: app.garvimex.ui.theme.RsColors,
    from: LocalDate,
    to: LocalDate,
    rangeState: MutableState<Range>,
    customPickerState: MutableState<Boolean>,
    includeQuotesState: MutableState<Boolean>,
) {
    // These properties delegate to the caller's MutableStates, so every write here updates
    // DiaryExportSheet's state and recomputes its from/to.
    var selectedRange by rangeState
    var showCustomPicker by customPickerState
    var includeQuotes by includeQuotesState

    // Scope
    Text(
        text = "范围",
        color = colors.textTertiary,
        style = app.garvimex.ui.theme.RsType.caption.copy(fontWeight = FontWeight.Medium),
    )
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Range.entries.forEach { r ->
            Choice(r.label, on = r == selectedRange, modifier = Modifier.weight(1f)) {
                // Choosing Custom also opens the range picker; the other choices only change the
                // range, which the sheet turns into dates.
                selectedRange = r
                if (r == Range.Custom) showCustomPicker = true
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    // The span text shows whatever dates the caller computed for the current range.
    val shown = rangeText(from, to)
    Text(
        text = shown,
        modifier =
            if (selectedRange == Range.Custom) {
                // Only under Custom is the span tappable, which reopens the picker to change the
                // dates.
                Modifier.springClick { showCustomPicker = true }
            } else {
                Modifier
            },
        color = colors.text,
        style = app.garvimex.ui.theme.RsType.body.copy(fontWeight = FontWeight.Medium),
    )
    Spacer(Modifier.height(14.dp))
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(colors.separator))
    Spacer(Modifier.height(12.dp))

    // Toggle
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                "附上原话",
                color = colors.text,
                style = app.garvimex.ui.theme.RsType.body,
            )
            Text(
                "每天末尾附当天全部原话，文件会长很多",
                color = colors.textSecondary,
                style = app.garvimex.ui.theme.RsType.caption,
            )
        }
        // Switch reports the new value, and this handler writes it into includeQuotes.
        Switch(includeQuotes) { includeQuotes = it }
    }
}

/** Cloud-sync row of the export sheet: description on the left, on/off switch on the right. */
@Composable
private fun ColumnScope.exportSheetSyncDescription(
    c: app.garvimex.ui.theme.RsColors,
    repo: DiaryRepository,
    cloud: State<Boolean>,
) {
    // The switch position comes from the repository's cloud-sync state, and a toggle goes straight
    // to setCloudSync with no local state, so the switch moves once that state updates.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("每晚同步到坚果云", color = c.text, style = RsType.body)
            Text("备份时顺带上传到坚果云\u201cGarvimex-Diary\u201d文件夹，一天一个文件，不含原话", color = c.textSecondary, style = RsType.caption)
        }
        // The setter lambda is remembered per repository, so the switch keeps a single callback.
        Switch(cloud.value, remember(repo) { { repo.setCloudSync(it) } })
    }
}

/** Selectable option chip used in the export / cloud form. */
@Composable
private fun Choice(text: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Chip whose fill springs between the accent and background colours and whose text turns white
    // when on.
    val c = Rs.colors
    val bg by animateColorAsState(
        if (on) c.accent else c.background,
        spring(stiffness = 400f), label = "choice",
    )
    // The text colour uses the default animation spec, while the fill above uses a spring.
    val fg by animateColorAsState(if (on) Color.White else c.textSecondary, label = "choiceFg")
    Box(modifier.clip(CircleShape).background(bg).springClick(onClick).padding(vertical = 9.dp),
        contentAlignment = Alignment.Center) {
        Text(text, color = fg, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
    }
}

/** 开关：轨道颜色与旋钮位置均带动画，点击整块切换 */
@Composable
private fun Switch(on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    val track by animateColorAsState(
        if (on) c.accent else c.separator,
        label = "track",
    )
    // Knob travel: the 50dp track minus 2dp padding on each side leaves 46dp, and a 26dp knob can
    // move 46 - 26 = 20dp, which is the on offset.
    val knobX by animateDpAsState(
        targetValue = if (on) 20.dp else 0.dp,
        animationSpec = spring(
            dampingRatio = 0.65f,
            stiffness = 1500f,
        ),
        label = "knob",
    )
    // A tap always reports the opposite of the current value; the switch holds no state of its
    // own.
    val onClick = remember(on, onChange) { { onChange(!on) } }
    Box(
        modifier = Modifier
            .size(50.dp, 30.dp)
            .clip(CircleShape)
            .background(track)
            .springClick(onClick)
            .padding(2.dp),
    ) {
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

    // DateRangePicker works in UTC-midnight millis, so both directions convert through UTC;
    // converting through the device zone could shift a picked day by one.
    fun day(ms: Long): LocalDate =
        Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

    val c = Rs.colors
    // todayMs is UTC midnight of the local current date, so the picker allows every day up to and
    // including today and none after.
    val todayMs = millis(LocalDate.now())
    val state = rememberDateRangePickerState(
        initialSelectedStartDateMillis = millis(initial.first),
        initialSelectedEndDateMillis = millis(initial.second),
        selectableDates = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= todayMs
            // Years defer to the interface default, so no year limit is added here.
            override fun isSelectableYear(year: Int) = super.isSelectableYear(year)
        },
    )
    // skipPartiallyExpanded makes the sheet open fully at once.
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
            // Either end stays null until the user has picked it.
            val s = state.selectedStartDateMillis
            val e = state.selectedEndDateMillis
            val enabled = s != null && e != null
            // s!! and e!! are reached only when enabled is true, which already requires both to be
            // non-null.
            val txt = if (enabled) "选好了 · ${rangeText(day(s!!), day(e!!))}" else "请选开始和结束日期"
            // commit checks for null again and does nothing until both ends exist; until then the
            // pill shows the prompt instead of a span.
            val commit = remember(s, e, onPick) { { if (s != null && e != null) onPick(day(s) to day(e)) } }
            Pill(txt, enabled, Modifier.padding(horizontal = 20.dp).fillMaxWidth(), onClick = commit)
        }
    }
}

/**
 * A single day shows month, day and full weekday name; a longer span shows "start 至 end" with
 * month and day only. Locale.CHINA gives Chinese weekday names.
 */
private fun rangeText(from: LocalDate, to: LocalDate): String {
    val fmt = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)
    return if (from == to) from.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))
           else "${from.format(fmt)} 至 ${to.format(fmt)}"
}

// This file holds part of the DayDiary top-level declarations: the day-line merging and date
// conversion helpers, plus small state readers and writers used by the date picker strip, the
// day cells, the order toggle, the lines header, the export sheet, and the choice and switch
// controls. The composables that these helpers serve are declared in other parts of the file.

fun dayLines(segments: List<SegmentTranscript>): List<TranscriptLine> =
    segments.flatMap { it.lines }.sortedBy { it.startAt }

/**
 * Local date of an epoch-millis instant in the device's default time zone, unlike the UTC
 * conversion in the range picker.
 */
fun dateOf(at: Long): LocalDate =
    java.time.Instant.ofEpochMilli(at)
        .atZone(java.time.ZoneId.systemDefault())
        .toLocalDate()

/**
 * Small accessors that read or write a state's value under a descriptive name.
 */
private fun MutableState<YearMonth>.setDisplayedMonth(month: YearMonth) { value = month }

private fun State<Set<LocalDate>>.markedDaysOf(): Set<LocalDate> = value

private fun State<Set<LocalDate>>.monthDaysOf(): Set<LocalDate> = value

private fun State<Set<LocalDate>>.selectedDaysOf(): Set<LocalDate> = value

private fun State<Float>.stripOffsetOf(): Float = value

private fun State<Color>.dayCellBackground(): Color = value

private fun State<Float>.orderToggleAnim(): Float = value

private fun State<Float>.linesHeaderAnim(): Float = value

private fun State<Boolean>.exportSheetFlag(): Boolean = value

private fun MutableState<Range>.setExportRange(range: Range) { value = range }

private fun MutableState<Pair<LocalDate, LocalDate>>.setPickedRange(
    pair: Pair<LocalDate, LocalDate>
) { value = pair }

private fun State<Color>.choiceFill(): Color = value

private fun State<Color>.choiceText(): Color = value

private fun State<Color>.switchTrack(): Color = value

private fun State<Dp>.switchThumbOffset(): Dp = value

/** The first and last day a range covers around [date]; week and month never reach past today. */
private fun rangeDays(range: Range, date: LocalDate, custom: Pair<LocalDate, LocalDate>): Pair<LocalDate, LocalDate> {
    // Week and month ranges stop at today when they would run past it; day and custom ranges come
    // back unchanged.
    val today = LocalDate.now()
    return when (range) {
        Range.Day -> date to date
        Range.Week -> {
            val monday = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            // Example: with date and today both on a Thursday of the same week, this gives Monday
            // to Thursday, not Monday to Sunday.
            monday to minOf(monday.plusDays(6), today)
        }
        // Month runs from the 1st to the month's last day or to today, whichever comes first.
        Range.Month -> date.withDayOfMonth(1) to minOf(date.with(TemporalAdjusters.lastDayOfMonth()), today)
        Range.Custom -> custom
    }
}

/** 导出日记：选范围、要不要附原话，生成 Markdown 交给分享；另可开关每晚同步到坚果云。 */
@Composable
fun DiaryExportSheet(diary: DiaryRepository, date: LocalDate, onClose: () -> Unit) {
    // All sheet state lives in remember, so it resets to the defaults when the sheet leaves
    // composition.
    val colors = Rs.colors
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The range starts as the single day.
    val range = remember { mutableStateOf(Range.Day) }
    val customPicker = remember { mutableStateOf(false) }
    val includeQuotes = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // The custom span defaults to the seven days ending on date.
    var custom by remember { mutableStateOf(date.minusDays(6) to date) }
    // collectAsState with no initial value starts from the flow's current value, so the sync
    // switch shows the stored setting from the first frame.
    val cloud = diary.cloudSync.collectAsState()
    // from and to are recomputed on every recomposition from the current range and custom span, so
    // the span shown and the span exported are the same pair.
    val (from, to) = rangeDays(range.value, date, custom)
    app.garvimex.ui.verify.RsSheet("导出日记", "生成 Markdown 文件，可以发到微信、存进笔记软件", onClose) {
        ExportSheetContent(colors, from, to, range, customPicker, includeQuotes)
        app.garvimex.ui.verify.ActionButton(
            if (busy.value) "正在生成…" else "导出", app.garvimex.ui.verify.ActionKind.Primary, enabled = !busy.value,
        ) {
            // busy is set before the coroutine starts, which disables the button and changes its
            // label so a second tap cannot launch another export; the action receives the busy
            // state itself, along with the quote toggle state and the context.
            busy.value = true
            // scope comes from rememberCoroutineScope, so the job is cancelled if this composable
            // leaves composition.
            scope.launch { DayDiaryExportAction(diary, from, to, includeQuotes, context, busy).run() }
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(colors.separator))
        exportSheetSyncDescription(colors, diary, cloud)
    }
    if (customPicker.value) {
        // Picking stores the span and closes the picker; dismissing closes it without touching
        // custom, so the previous span stays in use.
        RangePickerSheet(custom, { custom = it; customPicker.value = false }) { customPicker.value = false }
    }
}
