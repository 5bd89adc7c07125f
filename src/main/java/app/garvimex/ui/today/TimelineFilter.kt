package app.garvimex.ui.today

import app.garvimex.digest.MemoryEvent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.skills.SkillCard
import app.garvimex.ui.skills.SkillCardRow
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.springClick

/** 时间线过滤条件 */
sealed interface TimelineFilter {
    val label: String

    fun matches(e: MemoryEvent): Boolean

    data object All : TimelineFilter {
        override val label = "全部"

        override fun matches(e: MemoryEvent) = true
    }

    data object Starred : TimelineFilter {
        override val label = "重点"

        override fun matches(e: MemoryEvent) = e.starred
    }

    /**
     * Half-open window: an event ending exactly at start or starting exactly at end does not
     * match.
     */
    data class Env(override val label: String, val start: Long, val end: Long) : TimelineFilter {
        // 与 [start, end) 时间窗有交集的非媒体事件
        override fun matches(e: MemoryEvent) = !e.isMedia() && e.startAt < end && e.endAt > start
    }

    data object Meeting : TimelineFilter {
        override val label = "会议"

        override fun matches(e: MemoryEvent) = e.scene == "会议" && !e.isMedia()
    }

    data object Media : TimelineFilter {
        override val label = "媒体"

        override fun matches(e: MemoryEvent) = e.isMedia()
    }

    data object HasItems : TimelineFilter {
        override val label = "有待办"

        /**
         * Unlike Ideas, Person and Meeting, this filter does not exclude media events.
         */
        private val ACTION_CATEGORIES = setOf("待办", "约定", "备忘")

        override fun matches(e: MemoryEvent) = e.items.any { it.category in ACTION_CATEGORIES }
    }

    data object Ideas : TimelineFilter {
        override val label = "灵感"

        override fun matches(e: MemoryEvent) = !e.isMedia() && e.items.any { it.category == "灵感" }
    }

    data class Person(val name: String) : TimelineFilter {
        /**
         * The label is the name itself, and two Person filters are equal when their names are
         * equal.
         */
        override val label = name

        override fun matches(e: MemoryEvent) = !e.isMedia() && e.people.contains(name)
    }
}

/**
 * Events match the media scene only when scene equals this string exactly.
 */
const val MEDIA_SCENE = "媒体"

/** Whether the event belongs to the media scene. */
fun MemoryEvent.isMedia(): Boolean = scene == MEDIA_SCENE

/**
 * Pure function for chip set construction, no UI. Structure:
 *   "全部" + [fixed status/kind chips (with count)] + [top-5 @-mentions (with count)] + [selected person/env chip if needed]
 *   Fixed chips with count 0 are dropped; "全部" always stays. @-mentions only show the top 5 by frequency, high to low.
 *
 *   `selected`: a selected person chip that is not among the top 5 is appended at the end so the selection stays visible;
 *   a selected environment chip is always appended.
 *
 *   `meetingCards`: when positive, used as the count of the "会议纪要" chip instead of counting matching events.
 */
fun timelineFilters(
    events: List<MemoryEvent>,
    selected: TimelineFilter = TimelineFilter.All,
    meetingCards: Int = 0,
): List<Pair<TimelineFilter, Int>> {
    // This list order is the chip order. "全部" sits here so it passes the zero-count filter below,
    // which keeps every other fixed chip only when its count is above 0.
    val counts = listOf(TimelineFilter.All, TimelineFilter.Starred, TimelineFilter.HasItems,
        TimelineFilter.Ideas, TimelineFilter.Meeting, TimelineFilter.Media)
        .map { f ->
            val n = if (f == TimelineFilter.Meeting && meetingCards > 0) meetingCards
                    else events.count { f.matches(it) }
            f to n
        }
        .filter { (f, n) -> f == TimelineFilter.All || n > 0 }

    // @ person chips: only the top 5 by count; media events and "我" don't qualify.
    val people = mentionedPeople(events)
        .sortedByDescending { it.second }
        .take(5)
        .map { TimelineFilter.Person(it.first) to it.second }

    // A selected person outside the top 5 (or a selected environment) is kept at the end so the selection isn't lost.
    val tail = when (selected) {
        is TimelineFilter.Person ->
            if (people.any { it.first == selected }) emptyList()
            else listOf(selected to events.count { selected.matches(it) })
        is TimelineFilter.Env ->
            listOf(selected to events.count { selected.matches(it) })
        else -> emptyList()
    }
    // Order is fixed chips, then top mentions, then the kept selection. A selected person already
    // in the top 5 is not added twice.
    return counts + people + tail
}

/**
 * People mentioned in non-media events, excluding blanks and "我", each counted once per event — for the "今天提到的人" sheet.
 * Sorted by frequency desc, ties keep first-seen order.
 */
fun mentionedPeople(events: List<MemoryEvent>): List<Pair<String, Int>> =
    events.asSequence()
        .filter { !it.isMedia() }
        .flatMap { it.people.distinct().asSequence() }
        .filter { it.isNotBlank() && it != "我" }
        .groupingBy { it }.eachCount()
        .entries
        .sortedByDescending { it.value }
        .map { it.key to it.value }

/**
 * "今天提到的人" sheet: lists all mentioned people with their counts; tapping a name picks it and dismisses the sheet.
 */
@Composable
fun PeopleSheet(events: List<MemoryEvent>, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val c = Rs.colors
    // Recomputed only when the events list changes, not on every recomposition.
    val people = remember(events) { mentionedPeople(events) }
    // Names are already sorted by count, high to low, so the first entry is the largest. The
    // fallback of 1 keeps the bar division below from dividing by zero on an empty list.
    val max = people.firstOrNull()?.second ?: 1
    RsSheet(title = "今天提到的人", subtitle = "${people.size} 人 · 点名字看和他有关的事", onDismiss = onDismiss) {
        people.forEach { (name, n) ->
            Row(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .springClick { onPick(name); onDismiss() }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatar with the name's first character
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(c.accentSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(name.take(1), color = c.accent, style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold))
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(name, color = c.text, style = RsType.body.copy(fontWeight = FontWeight.Medium), maxLines = 1)
                    // Mini bar — relative frequency vs max
                    Box(
                        Modifier.padding(top = 5.dp).fillMaxWidth(n.toFloat() / max).height(4.dp)
                            .clip(CircleShape).background(c.accent.copy(alpha = 0.35f)),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text("$n 件", color = c.textTertiary, style = RsType.caption)
            }
        }
    }
}

/**
 * Single-select filter chips in a horizontally scrolling row.
 * The whole bar hides when only "全部" is available.
 * Tapping a chip selects it; tapping the selected chip again resets to "全部".
 */
@Composable
fun FilterChips(
    options: List<Pair<TimelineFilter, Int>>,
    selected: TimelineFilter,
    modifier: Modifier = Modifier,
    onSelect: (TimelineFilter) -> Unit,
) {
    // Only "全部" — nothing to filter by, hide chips
    if (options.size <= 1) return
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { (opt, n) ->
            val on = opt == selected
            Chip(opt, n, on) {
                // Toggle: tap selected chip to return to 全部
                onSelect(if (opt == selected) TimelineFilter.All else opt)
            }
        }
    }
}

/** Shared chip; media and person chips show a small colored dot, every chip but "全部" shows its count. */
@Composable
private fun Chip(f: TimelineFilter, count: Int, on: Boolean, onClick: () -> Unit) {
    val c = Rs.colors
    // The container color springs between card and accent when the selection changes, rather than
    // switching instantly.
    val container by animateColorAsState(
        if (on) c.accent else c.card, spring(stiffness = Spring.StiffnessMediumLow), label = "chip",
    )
    Row(
        Modifier
            .clip(CircleShape)
            .background(container)
            .springClick(onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val dotColor: Color? = when (f) {
            TimelineFilter.Media -> c.textTertiary
            is TimelineFilter.Person -> c.accent.copy(alpha = 0.6f)
            else -> null
        }
        if (dotColor != null) {
            // When the chip is selected, the dot turns white so it stays visible on the accent
            // background.
            Box(Modifier.size(7.dp).clip(CircleShape).background(if (on) Color.White.copy(alpha = 0.8f) else dotColor))
            Spacer(Modifier.width(6.dp))
        }
        Text(f.label, color = if (on) Color.White else c.textSecondary,
            style = RsType.subhead.copy(fontWeight = FontWeight.Medium), maxLines = 1)
        // "全部" shows no count. Every other chip shows the count passed in, which may come from
        // meetingCards rather than from matching events.
        if (f != TimelineFilter.All) {
            Spacer(Modifier.width(4.dp))
            Text("$count", color = if (on) Color.White.copy(alpha = 0.85f) else c.textTertiary, style = RsType.caption)
        }
    }
}

/**
 * Sheet listing today's meeting cards sorted by time ascending; tapping one opens it and dismisses the sheet.
 */
@Composable
fun MeetingsSheet(cards: List<SkillCard>, onOpen: (SkillCard) -> Unit, onDismiss: () -> Unit) {
    RsSheet(title = "今天的会议", subtitle = "${cards.size} 场 · 点开看会议纪要", onDismiss = onDismiss) {
        Column {
            // Equal times keep their input order, because sortedBy is stable.
            cards.sortedBy { it.at }.forEach { c ->
                SkillCardRow(c, Modifier.clip(RoundedCornerShape(16.dp)).springClick { onOpen(c); onDismiss() })
            }
        }
    }
}
