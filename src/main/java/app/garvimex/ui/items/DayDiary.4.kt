package app.garvimex.ui.items

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.garvimex.digest.DayItems
import app.garvimex.digest.ItemStatus
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryItem
import app.garvimex.review.DailyReview
import app.garvimex.skills.SkillCard
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.today.TimelineFilter
import app.garvimex.ui.today.partOfDay
import app.garvimex.ui.today.SwipeEvent
import app.garvimex.ui.verify.RsCard
import java.time.LocalDate

/**
 * Categories missing from this list get index -1, so their groups sort ahead of every listed
 * category.
 */
private val NOTE_ORDER = listOf("灵感", "关键信息", "决定", "知识")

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
    val dayEdge = Modifier.padding(bottom = 16.dp)
    // Every pile falls back to empty when day is null, so env is non-empty only when day is
    // loaded. The to-do section relies on this.
    val env = day?.mentioned.orEmpty() + day?.due.orEmpty() + day?.done.orEmpty()
    val notes = day?.notes.orEmpty()

    // Nothing at all for this day — one empty state.
    if (events != null && day != null && review == null && events.isEmpty() && env.isEmpty() &&
        notes.isEmpty() && lines.isEmpty() && cards.isEmpty()
    ) {
        // The early return keeps "empty" as the only key emitted. The empty state needs both
        // events and day loaded, so while either is null the screen renders whatever else it has.
        dayDiaryItem(keysOut, this, "empty") { Box(dayEdge, contentAlignment = Alignment.TopStart) { EmptyDay(date) } }
        return
    }

    // ① The review lead when a review exists; otherwise the make-review item when there is
    //    something to review from.
    if (review != null) {
        dayDiaryItem(keysOut, this, "review") {
            Box(dayEdge, contentAlignment = Alignment.TopStart) { ReviewLead(review, generating, reviewInfo, onOpenReview, onGenerate) }
        }
    } else if (onGenerate != null && (events.orEmpty().isNotEmpty() || reviewInfo?.hasMaterial == true || reviewInfo?.note != null)) {
        // This can show even while events is still null, when reviewInfo reports material or a
        // note.
        dayDiaryItem(keysOut, this, "reviewMake") {
            Box(dayEdge, contentAlignment = Alignment.TopStart) { MakeReview(date, generating, reviewInfo, onGenerate) }
        }
    }

    // ② The day's skill cards. Shown when the day has cards, or when there are events
    //    and a new card can be made.
    if (cards.isNotEmpty() || (events.orEmpty().isNotEmpty() && onMakeCard != null)) {
        // With no cards, this item still shows as long as events exist and onMakeCard is set.
        dayDiaryItem(keysOut, this, "cards") {
            Box(dayEdge, contentAlignment = Alignment.TopStart) { DayCards(cards, onOpenCard, onMakeCard) }
        }
    }

    // ③ The day timeline, filtered, sorted newest or oldest first and grouped by part of day.
    val evs = events
    if (evs != null && evs.isNotEmpty()) {
        // The title receives both the full and the filtered list, so it still shows when the
        // filter matches nothing and no banners follow.
        val todayEvents = if (filter == TimelineFilter.All) evs else evs.filter { filter.matches(it) }
        dayDiaryItem(keysOut, this, "tlTitle") {
            TimelineTitle(onFilter, evs, filter, todayEvents, newestFirst, onToggleOrder) }
        // Sorting happens before groupBy, and groupBy keeps first-seen order, so the part banners
        // follow the same newest or oldest direction as the rows.
        val ad = if (newestFirst) todayEvents.sortedByDescending { it.startAt } else todayEvents.sortedBy { it.startAt }
        val byPart = ad.groupBy { partOfDay(it.startAt) }
        byPart.forEach { (part, group) ->
            // Part-of-day banner — its own item; its rows are registered as individual keys.
            dayDiaryItem(keysOut, this, "tl$part") { PartBanner(part, group) }
            // Grouped activity rows. Each row carries its own corner radius + card fill, so
            // the group reads as one card.
            if (keysOut != null) keysOut.addAll(group.map { "ev${it.id}" })
            // These keys must match the strings added to keysOut above. A repeated event id gives
            // a duplicate lazy key, which the lazy list rejects.
            items(group.size, key = { "ev${group[it].id}" }) { idx ->
                val ev = group[idx]
                val i = group.indexOf(ev)
                val last = i == group.lastIndex
                // The first row rounds its top corners and the last row rounds its bottom ones. A
                // one-row group gets all four corners at 22dp.
                val tr = if (i == 0) 22.dp else 0.dp
                val br = if (last) 22.dp else 0.dp
                val shape = RoundedCornerShape(topStart = tr, topEnd = tr, bottomEnd = br, bottomStart = br)
                // The 16dp bottom gap comes before clip and background, so it sits outside the
                // card fill. The 4dp padding comes after, so it sits inside the fill.
                Column(
                    Modifier.padding(bottom = if (last) 16.dp else 0.dp)
                        .clip(shape).background(Rs.colors.card)
                        .padding(top = if (i == 0) 4.dp else 0.dp, bottom = if (last) 4.dp else 0.dp),
                ) {
                    // Swipe the row to star or delete the event.
                    SwipeEvent(ev, onStar = { onStar(ev) }, onDelete = { onDelete(ev) }) { onOpenEvent(ev) }
                    // The separator appears between rows only, never after the last row.
                    if (!last) Box(Modifier.padding(start = 76.dp, end = 18.dp).fillMaxWidth().height(0.5.dp).background(Rs.colors.separator))
                }
            }
        }
    }

    // ④ The day's to-dos: the mentioned, due and done piles, each with its done toggle.
    if (env.isNotEmpty()) {
        dayDiaryItem(keysOut, this, "todo") {
            Column(dayEdge) {
                SectionTitle("待办", null)
                RsCard(contentPadding = PaddingValues(vertical = 2.dp)) {
                    // day is non-null here because env is non-empty.
                    val piles = listOf("当天提到" to day!!.mentioned, "当天到期" to day.due, "当天完成" to day.done)
                    var first = true
                    piles.forEach { (label, list) ->
                        if (list.isEmpty()) return@forEach
                        // A divider goes only between shown piles: never above the first one, and
                        // never for an empty pile.
                        if (!first) Box(Modifier.fillMaxWidth().height(0.5.dp).background(Rs.colors.separator))
                        first = false
                        GroupLabel(label, list.size)
                        // Items in the "约定" category render inactive until done. Every other
                        // category is always active.
                        list.forEachIndexed { i, it ->
                            ItemRow(it, isActive = it.category != "约定" || it.status == ItemStatus.Done, onToggleDone = { onToggleDone(it) }, onEdit = { onOpenItem(it) })
                            if (i != list.lastIndex) Box(Modifier.padding(start = 52.dp).fillMaxWidth().height(0.5.dp).background(Rs.colors.separator))
                        }
                    }
                }
            }
        }
    }

    // ⑤ The day's key notes (灵感 → 关键信息 → 决定 → 知识), tappable to open the item.
    notes.groupBy { it.category }.toList().sortedBy { NOTE_ORDER.indexOf(it.first) }.forEach { (cat, group) ->
        dayDiaryItem(keysOut, this, "note$cat") { NoteGroup(dayEdge, cat, group, onOpenItem) }
    }

    // ⑥ Raw transcript at the END — a header that toggles the lines open.
    //    Hidden entirely when the day has no raw lines.
    if (lines.isNotEmpty()) {
        dayDiaryItem(keysOut, this, "linesHead") { Box(dayEdge, contentAlignment = Alignment.TopStart) { LinesHeader(lines.size, linesOpen, onToggleLines) } }
        // Line keys are registered only while open, matching the items emitted below.
        if (linesOpen) { if (keysOut != null) keysOut.addAll(lines.map { "line${it.id}" }) }
        if (linesOpen) items(lines.size, key = { "line${lines[it].id}" }) { idx -> val l = lines[idx]; Box(Modifier.padding(bottom = 12.dp), contentAlignment = Alignment.TopStart) { LineRow(l) } }
    }
}
