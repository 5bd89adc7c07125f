/*
 * Shows a searchable, paged list of past conversations from AskRepository, grouped into day
 * buckets, and lets the user open, rename or delete one. The typed query and a page limit together
 * pick which repository flow is collected, and the limit grows as the list's last row comes into
 * view. Tapping a row opens that conversation and leaves the screen, while a long press stores the
 * row in `selected`, which makes the management sheet appear. The search field, icon button and
 * drawn icons are small helpers used by this screen.
 */
package app.garvimex.ui.ask

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.garvimex.ask.AskConversation
import app.garvimex.ask.AskRepository
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.springClick

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Draws a clock face: a ring at 0.42 of the smaller side, plus two hands from the centre, one
 * pointing up by 0.25w and one to the lower right. Every size is a fraction of `minDimension`, so
 * the icon scales with its canvas.
 */
val ICON_HISTORY: DrawScope.(Color) -> Unit = { color ->
    val w = size.minDimension
    val strokeWidth = w * 0.09f
    drawCircle(color, radius = w * 0.42f, style = Stroke(width = strokeWidth))
    drawLine(color, center, Offset(center.x, center.y - w * 0.25f), strokeWidth = strokeWidth, cap = StrokeCap.Round)
    drawLine(color, center, Offset(center.x + w * 0.18f, center.y + w * 0.1f), strokeWidth = strokeWidth, cap = StrokeCap.Round)
}

/**
 * Draws a plus sign whose arms run from 0.15 to 0.85 of the smaller side, crossing at the centre.
 */
val ICON_NEW: DrawScope.(Color) -> Unit = { color ->
    val w = size.minDimension
    val strokeWidth = w * 0.1f
    drawLine(color, Offset(center.x, w * 0.15f), Offset(center.x, w * 0.85f), strokeWidth = strokeWidth, cap = StrokeCap.Round)
    drawLine(color, Offset(w * 0.15f, center.y), Offset(w * 0.85f, center.y), strokeWidth = strokeWidth, cap = StrokeCap.Round)
}

/**
 * Draws a magnifier: a lens ring centred at (0.42w, 0.42w) with radius 0.3w, and a handle from
 * (0.64w, 0.64w) out to (0.9w, 0.9w). The handle starts just beyond the ring's lower-right edge,
 * which sits at about 0.63w on each axis.
 */
val ICON_SEARCH: DrawScope.(Color) -> Unit = { color ->
    val w = size.minDimension
    val strokeWidth = w * 0.11f
    val lens = Offset(w * 0.42f, w * 0.42f)
    drawCircle(color, radius = w * 0.3f, center = lens, style = Stroke(width = strokeWidth))
    drawLine(color, Offset(w * 0.64f, w * 0.64f), Offset(w * 0.9f, w * 0.9f), strokeWidth = strokeWidth, cap = StrokeCap.Round)
}

@Composable
fun AskHistoryScreen(repo: AskRepository, bottomPadding: Dp, onBack: () -> Unit) {
    val c = Rs.colors
    val (query, setQuery) = remember { mutableStateOf("") }
    // Keyed on the query, so any new search text resets paging back to 30 rows.
    var limit by remember(query) { mutableIntStateOf(30) }
    // One extra row tells whether there is more to load
    val history = remember(repo, query, limit) { repo.history(query, limit + 1) }
    // Starts as an empty list until the flow emits, so the empty-state text can show briefly
    // before the first results arrive.
    val conversations by history.collectAsState(initial = emptyList())
    // Holds a value compared against `row.id` below to mark the conversation that is currently
    // open.
    val current by repo.currentConversation.collectAsState()
    val (selected, setSelected) = remember { mutableStateOf<AskConversation?>(null) }
    val haptics = LocalHapticFeedback.current
    val activeId = current

    // The system back gesture leaves the screen the same way as the header link does.
    BackHandler(onBack = onBack)

    // Drops the probe row before grouping. `groupBy` keeps buckets in the order they first appear,
    // so the repository's row order decides the section order. Each bucket label appears only
    // once, which makes it a valid unique key for `items`.
    val grouped = remember(conversations, limit) {
        conversations.take(limit).groupBy { historyGroup(it.updatedAt) }.toList()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(c.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 16.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("‹ 问问", Modifier.springClick(onBack)
                .padding(horizontal = 8.dp, vertical = 8.dp), color = c.accent, style = RsType.headline)
            Spacer(Modifier.weight(1f))
            Text("历史对话", color = c.text, style = RsType.headline)
            Spacer(Modifier.weight(1f))
            Box(Modifier.width(72.dp), contentAlignment = Alignment.CenterEnd) {
                // Starts a fresh conversation and then leaves, so the user lands in the new empty
                // chat.
                IconCircle(ICON_NEW, accent = true) { repo.newConversation(); onBack() }
            }
        }
        SearchField(query, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp), setQuery)

        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = bottomPadding + 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Shown when the query matches nothing, or when there is no history at all; the
            // blank-query check picks which of the two messages to show.
            if (conversations.isEmpty()) {
                item {
                    Text(
                        if (query.isBlank()) "还没有历史对话" else "没有找到相关对话",
                        Modifier.fillMaxWidth().padding(top = 60.dp), color = c.textTertiary,
                        textAlign = TextAlign.Center, style = RsType.subhead,
                    )
                }
            }

            items(grouped, key = { it.first }) { (group, rows) ->
                Column {
                    Text(group, Modifier.padding(start = 4.dp, bottom = 6.dp), color = c.textTertiary,
                        style = RsType.caption.copy(fontWeight = FontWeight.Bold))
                    RsCard(Modifier.fillMaxWidth(), padding = PaddingValues(0.dp)) {
                        // Rows in the same bucket share one card; a hairline separator is drawn
                        // only between rows, never after the last one.
                        rows.forEachIndexed { index, row ->
                            val isSelected = row.id == activeId
                            Column {
                                // A long press only stores the row, which opens the sheet below. A
                                // tap clears any selection first, so no sheet stays behind after
                                // the screen is left.
                                Row(
                                    Modifier.fillMaxWidth()
                                        .combinedClickable(
                                            onLongClick = {
                                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                                setSelected(row)
                                            },
                                            onClick = {
                                                setSelected(null)
                                                repo.loadConversation(row)
                                                onBack()
                                            },
                                        )
                                        .padding(horizontal = 14.dp, vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        // Untitled conversations fall back to a default label
                                        // instead of showing an empty line.
                                        Text(row.title.ifBlank { "新对话" }, color = c.text, style = RsType.body,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Text("${row.messageCount} 条 · ${historyTime(row.updatedAt)}",
                                            Modifier.padding(top = 2.dp), color = c.textTertiary, style = RsType.caption)
                                    }
                                    if (isSelected) Text("当前", color = c.accent,
                                        style = RsType.caption.copy(fontWeight = FontWeight.Bold))
                                }
                                if (index < rows.lastIndex) {
                                    Box(Modifier.padding(horizontal = 14.dp).fillMaxWidth().height(0.5.dp).background(c.separator))
                                }
                            }
                        }
                    }
                }
            }
            // The probe row is present only when the repository returned `limit + 1` items. For
            // example, with limit 30 the screen asks for 31; if 31 come back, this item is
            // composed, the effect raises limit to 60, and a new flow asks for 61. The effect is
            // keyed on `limit`, so it fires once per page size.
            if (conversations.size > limit) item {
                // Reaching this row raises the page size
                LaunchedEffect(limit) { limit += 30 }
                Text("加载更多…", color = c.textTertiary, style = RsType.caption)
            }
            if (conversations.isNotEmpty()) item {
                Text("长按一条可以改名或删除", Modifier.padding(start = 4.dp), color = c.textTertiary, style = RsType.caption)
            }
        }
    }

    // The sheet lives outside the list and is dismissed by clearing the selection.
    selected?.let { row ->
        ManageSheet(repo, row, onDismiss = { setSelected(null) })
    }
}

@Composable
private fun ManageSheet(repo: AskRepository, row: AskConversation, onDismiss: () -> Unit) {
    // The title state is seeded from the row once, when the sheet first enters composition; edits
    // stay local until saved.
    val (title, setTitle) = remember { mutableStateOf(row.title) }
    val (confirmDelete, setConfirmDelete) = remember { mutableStateOf(false) }
    RsSheet("管理对话", onDismiss = onDismiss) {
        // Input is capped at 80 characters as the user types.
        SheetInput(title, "对话标题", onChange = { setTitle(it.take(80)) })
        // Saving is enabled only when the text is non-blank and differs from the stored title. The
        // name is trimmed before being saved.
        ActionButton("保存标题", ActionKind.Primary, enabled = !title.isBlank() && title != row.title) {
            repo.renameConversation(row.id, title.trim()); onDismiss()
        }
        // Deleting takes two taps. The first tap only arms confirmation and changes the label; the
        // second tap deletes the conversation and closes the sheet.
        ActionButton(if (confirmDelete) "确定删除？再点一次" else "删除这段对话", ActionKind.Danger) {
            if (!confirmDelete) setConfirmDelete(true) else { repo.deleteConversation(row.id); onDismiss() }
        }
        Text("只删除聊天记录，引用的原话和记忆都保留。", color = Rs.colors.textTertiary, style = RsType.caption)
    }
}

@Composable
private fun SearchField(value: String, modifier: Modifier = Modifier, onChange: (String) -> Unit) {
    val c = Rs.colors
    val textStyle = RsType.body.copy(color = c.text)
    val cursorBrush = SolidColor(c.accent)
    BasicTextField(
        value = value, onValueChange = onChange, modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(c.card).padding(horizontal = 14.dp, vertical = 11.dp),
        textStyle = textStyle, singleLine = true, cursorBrush = cursorBrush, decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Canvas(modifier = Modifier.size(16.dp)) { ICON_SEARCH(this, c.textTertiary) }
                Spacer(Modifier.width(8.dp))
                // The placeholder is drawn first, so the real text field composes on top of it in
                // the same box. The placeholder disappears as soon as any character is present.
                Box(contentAlignment = Alignment.TopStart) {
                    if (value.isEmpty()) Text("搜索标题或聊天内容", color = c.textTertiary, style = RsType.body)
                    inner()
                }
            }
        },
    )
}

@Composable
fun IconCircle(icon: DrawScope.(Color) -> Unit, accent: Boolean = false, onClick: () -> Unit) {
    val c = Rs.colors
    // The shadow is applied before the clip, so it is drawn outside the circle. It appears only in
    // the light theme and only on the plain (non-accent) variant.
    Box(
        Modifier.springClick(onClick)
            .shadow(if (!c.isDark && !accent) 6.dp else 0.dp, CircleShape, ambientColor = c.shadow, spotColor = c.shadow)
            .size(40.dp).clip(CircleShape).background(if (accent) c.accentSoft else c.card),
        contentAlignment = Alignment.Center,
    ) { Canvas(modifier = Modifier.size(20.dp)) { icon(if (accent) c.accent else c.textSecondary) } }
}

/**
 * Buckets a timestamp by calendar days in the system time zone, not by elapsed hours. So 23:59
 * yesterday compared with 00:01 today gives a diff of 1. Three days back falls in the week bucket,
 * and seven or more in the earlier bucket. Future timestamps give a negative diff and count as
 * today.
 */
private fun historyGroup(at: Long): String {
    val today = LocalDate.now()
    val day = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()
    val diff = ChronoUnit.DAYS.between(day, today)
    return when {
        diff <= 0L -> "今天"
        diff == 1L -> "昨天"
        diff < 7L -> "这一周"
        else -> "更早"
    }
}

/**
 * Rows show their time in the same stamp format used elsewhere through `formatStamp`.
 */
internal fun historyTime(at: Long): String = formatStamp(at)

/** Opens [row] as the current conversation. */
private fun AskRepository.loadConversation(row: AskConversation) = openConversation(row.id)
