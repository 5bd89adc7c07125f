package app.garvimex.ui.items

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.digest.MemoryItem
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.today.FilterChips
import app.garvimex.ui.today.TimelineFilter
import app.garvimex.ui.today.timelineFilters
import app.garvimex.ui.verify.RsCard

/**
 * One lazy item holding the title row, the filter chips (only when onFilterSelect is non-null) and
 * the empty notice. Chips are built from all items, not filteredItems, so they stay visible when a
 * filter matches nothing.
 */
private fun LazyListScope.dayDiaryHeader(
    items: List<MemoryItem>,
    filter: TimelineFilter,
    filteredItems: List<MemoryItem>,
    onFilterSelect: ((TimelineFilter) -> Unit)?,
    newestFirst: Boolean,
    onOrderToggle: () -> Unit,
) {
    item {
        Column {
            // 标题 + 总数 + 时间顺序胶囊
            Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("时间线", style = RsType.headline, color = Rs.colors.text)
                // Shows the total when no filter narrows the list; otherwise filtered over total,
                // e.g. 3 of 12 gives "3/12 件".
                val counts = if (filteredItems.size == items.size) "  ${items.size} 件事" else "  ${filteredItems.size}/${items.size} 件"
                // Weight takes the spare width, pushing OrderToggle to the row's end.
                Text(counts, style = RsType.caption, color = Rs.colors.textTertiary, modifier = Modifier.weight(1f))
                OrderToggle(newestFirst = newestFirst, onToggle = onOrderToggle)
            }
            // 过滤胶囊
            onFilterSelect?.let { select ->
                FilterChips(
                    filters = timelineFilters(items),
                    selected = filter,
                    onSelect = select,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            // The notice names the active filter's label and appears only when nothing matches.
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
private fun LazyListScope.dayDiaryStickyHeader(dateLabel: String, items: List<MemoryItem>) {
    item {
        Text(
            "$dateLabel · ${items.size} 件",
            style = RsType.caption.copy(fontWeight = FontWeight.Medium),
            color = Rs.colors.textTertiary,
            modifier = Modifier
                .padding(start = 4.dp, top = 4.dp, bottom = 8.dp),
        )
    }
}

private fun LazyListScope.dayDiaryGroup(
    dateLabel: String,
    items: List<MemoryItem>,
    modifier: Modifier,
    onItemClick: (MemoryItem) -> Unit,
) {
    // The whole group is one lazy item, so all its rows compose together.
    item {
        Column(modifier = modifier) {
            SectionTitle(dateLabel, subtitle = "${items.size} 条")
            RsCard(contentPadding = PaddingValues(vertical = 2.dp)) {
                // Rows get a fixed false and an empty toggle handler; only clicks reach
                // onItemClick.
                items.forEachIndexed { i, item ->
                    ItemRow(
                        item,
                        false,
                        onToggle = { },
                        onClick = { onItemClick(item) },
                    )
                    // Separators go only between rows, never after the last; an empty group draws
                    // neither rows nor separators.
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
