package app.garvimex.ui.today

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.importer.ImportRecord
import app.garvimex.skills.SkillCard
import app.garvimex.ui.importer.ImportLine
import app.garvimex.ui.skills.SkillCardRow
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.transcript.ExportSheet
import app.garvimex.ui.transcript.LinePlayer
import app.garvimex.ui.transcript.PlaySource
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.formatClock
import app.garvimex.ui.verify.springClick
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 凌晨 / 上午 / 中午 / 下午 / 晚上 of a moment, in the device zone. */
fun partOfDay(at: Long): String = when (Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).hour) {
    in 0..5 -> "凌晨"
    in 6..10 -> "上午"
    in 11..12 -> "中午"
    in 13..17 -> "下午"
    else -> "晚上"
}

/**
 * Deletes the event (it stays restorable) and offers an undo; a failure is told in a toast.
 * Returns whether the delete was handed over.
 */
internal fun deleteEventWithFeedback(memory: MemoryRepository, id: Long, context: Context): Boolean =
    try {
        memory.deleteEvent(id)
        UndoBar.show("已删除这件事") { memory.restoreEvent(id) }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "没删成功：${e.message ?: "未知原因"}", Toast.LENGTH_SHORT).show()
        false
    }

/**
 * One part of the day on the timeline: its events (swipe to star or delete, long press to select),
 * skill cards and imports.
 */
@Composable
fun TimelineGroup(
    day: String,
    cards: List<TimelineEntry>,
    modifier: Modifier,
    openCard: (SkillCard) -> Unit,
    openImport: (ImportRecord) -> Unit,
    onStar: (MemoryEvent) -> Unit,
    onDelete: (MemoryEvent) -> Unit,
    selection: TimelineSelection,
    selectOrder: List<Long>,
    openInDetail: (MemoryEvent) -> Unit,
) {
    val c = Rs.colors
    Column(modifier) {
        Text("$day · ${cards.size}", style = RsType.caption.copy(fontWeight = FontWeight.Medium), color = c.textTertiary, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
        Column(Modifier.clip(RoundedCornerShape(22.dp)).background(c.card)) {
            cards.forEach { entry ->
                when (entry) {
                    is TimelineEntry.Event -> key(entry.event.id) {
                        val ev = entry.event
                        if (selection.active) {
                            Row(
                                Modifier.fillMaxWidth().trackRow(selection, ev.id)
                                    .springClick { selection.toggle(ev.id, selectOrder) }
                                    .padding(start = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                SelectCircle(ev.id in selection.ids)
                                TimelineLine(ev, { onStar(ev) }, onOpen = { selection.toggle(ev.id, selectOrder) })
                            }
                        } else {
                            SwipeEvent(ev, onStar = { onStar(ev) }, onDelete = { onDelete(ev) }, onLongPress = { selection.start(ev.id) }) { openInDetail(ev) }
                        }
                    }
                    is TimelineEntry.Card -> SkillCardRow(entry.card, Modifier.springClick { openCard(entry.card) })
                    is TimelineEntry.Import -> ImportLine(entry.record, entry.events.size) { openImport(entry.record) }
                }
            }
        }
    }
}

/** An event row that swipes left to star and right to delete. */
@Composable
fun SwipeEvent(
    ev: MemoryEvent,
    onStar: () -> Unit,
    onDelete: () -> Unit,
    onLongPress: () -> Unit = {},
    onOpen: () -> Unit,
) {
    SwipeRow(
        key = ev.id,
        contentDescription = ev.title,
        onLeft = onStar,
        onDelete = onDelete,
    ) { TimelineLine(ev, onStar, onOpen = onOpen, onLongPress = onLongPress) }
}

/**
 * A row with two swipes: to the left runs [onLeft], to the right runs [onDelete]. Both are also
 * offered as accessibility actions. The row springs back after either.
 */
@Composable
fun SwipeRow(
    key: Any,
    contentDescription: String,
    onLeft: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val c = Rs.colors
    key(key) {
        val state = rememberSwipeToDismissBoxState(
            confirmValueChange = { v ->
                when (v) {
                    SwipeToDismissBoxValue.EndToStart -> onLeft()
                    SwipeToDismissBoxValue.StartToEnd -> onDelete()
                    SwipeToDismissBoxValue.Settled -> Unit
                }
                false
            },
        )
        SwipeToDismissBox(
            state = state,
            modifier = Modifier.semantics {
                this.contentDescription = contentDescription
                customActions = listOf(
                    CustomAccessibilityAction("标成重点") { onLeft(); true },
                    CustomAccessibilityAction("删除") { onDelete(); true },
                )
            },
            backgroundContent = {
                val toLeft = state.dismissDirection == SwipeToDismissBoxValue.EndToStart
                Box(
                    Modifier.fillMaxSize().background(if (toLeft) c.accent else c.critical).padding(horizontal = 20.dp),
                    contentAlignment = if (toLeft) Alignment.CenterEnd else Alignment.CenterStart,
                ) { Text(if (toLeft) "重点" else "删除", color = androidx.compose.ui.graphics.Color.White, style = RsType.subhead) }
            },
        ) { Box(Modifier.background(c.card)) { content() } }
    }
}

/** One event on the timeline: time, title, summary and who was there; the star toggles 重点. */
@Composable
fun TimelineLine(
    event: MemoryEvent,
    onStar: () -> Unit,
    onOpen: () -> Unit,
    onLongPress: () -> Unit = {},
) {
    val c = Rs.colors
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(onClick = onOpen, onLongClick = onLongPress)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(formatClock(event.startAt), style = RsType.caption, color = c.textTertiary, modifier = Modifier.width(48.dp).padding(top = 2.dp))
        Column(Modifier.weight(1f)) {
            Text(event.title, style = RsType.body.copy(fontWeight = FontWeight.Medium), color = c.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (event.summary.isNotBlank()) {
                Text(event.summary, style = RsType.subhead, color = c.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            val meta = listOfNotNull(event.scene.takeIf { it.isNotBlank() }, event.people.takeIf { it.isNotEmpty() }?.joinToString("、"), event.place)
            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = RsType.caption, color = c.textTertiary, maxLines = 1)
        }
        Text(
            if (event.starred) "★" else "☆", style = RsType.body, color = if (event.starred) c.accent else c.textTertiary,
            modifier = Modifier.springClick(onStar).padding(start = 8.dp),
        )
    }
}

/**
 * 事件档案：时间、经过、要点和关联的事项，以及原话（点一句从那里回放）；
 * 可标重点、编辑、复制、导出录音和删除。
 */
@Composable
fun EventSheet(ev: MemoryEvent, memory: MemoryRepository, onDismiss: () -> Unit) {
    val c = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lines by remember(ev.id) { memory.eventLines(ev.id) }.collectAsState(initial = emptyList())
    var starred by remember(ev.id) { mutableStateOf(ev.starred) }
    var editing by remember { mutableStateOf(false) }
    var copying by remember { mutableStateOf(false) }
    val homeExport = remember { mutableStateOf<Pair<List<Long>, String>?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    RsSheet(ev.title, "${relativeDate(ev.startAt)} ${formatClock(ev.startAt)}–${formatClock(ev.endAt)} · ${ev.scene}", onDismiss) {
        if (ev.summary.isNotBlank()) Text(ev.summary, style = RsType.body, color = c.text)
        ev.points.forEach { Text("· $it", style = RsType.subhead, color = c.textSecondary) }
        val meta = listOfNotNull(ev.people.takeIf { it.isNotEmpty() }?.joinToString("、"), ev.place, ev.emotion)
        if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = RsType.caption, color = c.textTertiary)
        ev.items.forEach { item ->
            Text("${item.category}：${item.content}", style = RsType.subhead, color = c.text)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton(if (starred) "取消重点" else "标成重点", ActionKind.Secondary, Modifier.weight(1f)) {
                starred = !starred
                memory.setStarred(ev.id, starred)
            }
            ActionButton("编辑", ActionKind.Secondary, Modifier.weight(1f)) { editing = true }
            ActionButton("复制", ActionKind.Secondary, Modifier.weight(1f)) { copying = true }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton("导出录音", ActionKind.Secondary, Modifier.weight(1f), enabled = lines.isNotEmpty()) {
                scope.launch(block = HomeExportLoader(listOf(ev), memory, homeExport))
            }
            ActionButton(if (confirmDelete) "确定删除？" else "删除", ActionKind.Danger, Modifier.weight(1f)) {
                if (!confirmDelete) confirmDelete = true
                else scope.launch { eventSheetDeleteJob(memory, ev, context, onDismiss) }
            }
        }
        if (lines.isNotEmpty()) {
            Text("原话 ${lines.size} 句", style = RsType.caption.copy(fontWeight = FontWeight.Medium), color = c.textTertiary)
            lines.forEachIndexed { i, line ->
                val playing = LinePlayer.currentLineId == line.id
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(if (playing) c.accentSoft else c.card)
                        .springClick { LinePlayer.play(context, lines, i, PlaySource.Event(ev)) },
                ) {
                    Text(formatClock(line.startAt), style = RsType.caption, color = c.textTertiary, modifier = Modifier.width(44.dp))
                    Text(line.text, style = RsType.subhead, color = c.text, modifier = Modifier.weight(1f))
                }
            }
        }
    }
    if (editing) {
        EditEventSheet(ev, onSave = { t, s, p -> memory.editEvent(ev.id, t, s, p); editing = false }) { editing = false }
    }
    if (copying) {
        CopySheet(listOf(ev), memory, { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }) { copying = false }
    }
    homeExport.value?.let { (ids, title) -> ExportSheet(ids, title) { homeExport.value = null } }
}

/** A digested item waiting for a yes or no: keep it ([onReply]) or drop it ([onRemove]). */
@Composable
fun PendingCard(item: MemoryItem, modifier: Modifier, onTap: () -> Unit, onReply: () -> Unit, onRemove: () -> Unit) {
    val c = Rs.colors
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(c.card).springClick(onTap).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(item.kind ?: item.category, style = RsType.caption, color = c.accent)
        Text(item.content, style = RsType.body.copy(fontWeight = FontWeight.SemiBold), color = c.text, maxLines = 3, overflow = TextOverflow.Ellipsis)
        val meta = listOfNotNull(item.dueText, item.who)
        if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = RsType.caption, color = c.textTertiary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton("留下", ActionKind.Primary, Modifier.weight(1f), onClick = onReply)
            ActionButton("不要", ActionKind.Secondary, Modifier.weight(1f), onClick = onRemove)
        }
    }
}
