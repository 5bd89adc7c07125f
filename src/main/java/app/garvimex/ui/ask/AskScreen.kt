/*
 * Renders the question-and-answer chat screen. AskScreen collects three flows from AskRepository:
 * the current conversation, the message list and the suggestions. With no messages it shows the
 * welcome view with suggestion chips; otherwise it shows a lazy list of user bubbles and answer
 * cards. Each answer card shows either an error with a retry button or the answer text with
 * streaming progress, then an optional action card to confirm, and numbered source rows that
 * expand to the quoted words. Send, stop, confirm, cancel, retry and new-conversation taps all
 * call the repository, and the screen only redraws what its flows emit. The history button swaps
 * the whole screen for AskHistoryScreen until that screen calls back.
 */
package app.garvimex.ui.ask

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garvimex.AppGraph
import app.garvimex.ask.AskAction
import app.garvimex.ask.AskActionState
import app.garvimex.ask.AskMessage
import app.garvimex.ask.AskRepository
import app.garvimex.ask.AskRole
import app.garvimex.ask.AskSource
import app.garvimex.digest.MemoryEvent
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.today.EventSheet
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.formatClock
import app.garvimex.ui.verify.springClick
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ── 页面 ─────────────────────────────────────────────────────────
/** 问问页：大标题 + 对话。bottomPadding 是留给底栏的间距 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AskScreen(repo: AskRepository, bottomPadding: Dp) {
    // 打开历史时整页换成历史页
    var showHistory by remember { mutableStateOf(false) }
    // The early return stops composing everything below, so the list scroll state remembered
    // further down is dropped. Coming back from history starts the list state over. The history
    // callback clears the flag, and the next recomposition builds the chat view again.
    if (showHistory) {
        AskHistoryScreen(repo, bottomPadding) { showHistory = false }
        return
    }
    val c = Rs.colors
    val conversation by repo.currentConversation.collectAsState()
    // Unlike the other two flows, messages is collected with an explicit initial empty list. Until
    // its first emission the screen shows the welcome view.
    val messages by repo.messages.collectAsState(initial = emptyList())
    val suggestions by repo.suggestions.collectAsState()
    // True while any message is still streaming. InputBar uses it to turn its button into stop and
    // to refuse new sends.
    val streaming = messages.any { it.streaming }
    val listState = rememberLazyListState()
    // key 不止看 size：流式答案会原地增长（text/sources/progress）
    val scrollKey = messages.lastOrNull()?.let {
        it.text.length + it.sources.size + (it.progress?.length ?: 0)
    } ?: 0
    // 新消息 / 流式期间逐字生长都跟到底
    LaunchedEffect(messages.size, scrollKey) {
        // Index messages.size is the trailing spacer item after the messages, so the scroll lands
        // past the last card and its bottom padding.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size)
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(c.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The title takes the leftover width, which pushes the icon buttons to the end of the
            // row.
            Text("问问", style = RsType.largeTitle, color = c.text, modifier = Modifier.weight(1f))
            // 新对话入口：有消息了才出现
            AnimatedVisibility(
                messages.isNotEmpty(),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    IconCircle(ICON_NEW, true, onClick = { repo.newConversation() })
                    Spacer(Modifier.width(10.dp))
                }
            }
            // Only flips the local flag. The early return above then hands the whole screen to the
            // history page.
            IconCircle(ICON_HISTORY, onClick = { showHistory = true })
        }
        Box(Modifier.weight(1f)) {
            if (messages.isEmpty()) {
                // Suggestion chips call repo.ask directly. The first message then moves the screen
                // to the list branch.
                Welcome(suggestions) { q -> repo.ask(q) }
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keying items by message id keeps each card's remembered state, such as its
                    // open source row, attached to its own message while streaming and new
                    // messages change the list.
                    items(messages, key = { it.id }) { message ->
                        when (message.role) {
                            AskRole.User -> UserBubble(message.text)
                            // Retry is offered only on cards that carry an error. It re-asks the
                            // latest user question in the whole list, which need not be the
                            // question just above this card.
                            AskRole.Assistant -> AnswerCard(
                                message = message,
                                onConfirm = { repo.confirmAction(message.id) },
                                onCancel = { repo.cancelAction(message.id) },
                                onRetry = if (message.error != null) ({
                                    repo.retryLast(messages)
                                }) else null,
                            )
                        }
                    }
                    // This spacer is the item at index messages.size that the scroll effect
                    // targets.
                    item { Spacer(Modifier.height(8.dp)) }
                }
            }
        }
        // 换会话时重建输入栏，清空草稿
        key(conversation) {
            // key(conversation) throws away InputBar's remembered draft whenever the conversation
            // changes. The bottom bar padding drops to zero while the keyboard shows, because
            // imePadding on the column already lifts the content.
            InputBar(
                streaming = streaming,
                onSend = { repo.ask(it) },
                onStop = { repo.stop() },
                bottomPadding = if (WindowInsets.isImeVisible) 0.dp else bottomPadding,
            )
        }
    }
}

// ── 气泡 ─────────────────────────────────────────────────────────
@Composable
internal fun UserBubble(text: String) {
    val c = Rs.colors
    // The bubble aligns to the end, and its bottom-end corner is tighter, so the bubble points
    // toward the sender's side.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Text(
            text,
            style = RsType.body,
            color = Color.White,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = 20.dp, bottomEnd = 6.dp))
                .background(c.accent)
                .padding(horizontal = 16.dp, vertical = 11.dp),
        )
    }
}

// ── 回答卡 ───────────────────────────────────────────────────────
@Composable
internal fun AnswerCard(
    message: AskMessage,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onRetry: (() -> Unit)?,
) {
    val c = Rs.colors
    // Holds the index of the one expanded source row, or null when all rows are closed. Keying
    // remember on message.id resets it if this slot starts showing a different message.
    var openSource by remember(message.id) { mutableStateOf<Int?>(null) }
    RsCard(
        modifier = Modifier.animateContentSize(),
        padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
    ) {
        // An error replaces the text and progress entirely. The action card and sources below
        // still render if the message has them.
        if (message.error != null) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(message.error, style = RsType.body, color = c.critical, modifier = Modifier.weight(1f))
                if (onRetry != null) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "重试",
                        style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                        color = c.accent,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(c.accentSoft)
                            .springClick(onRetry)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        } else {
            // Three cases. Empty text with progress shows only the pulsing progress. Text that is
            // still streaming with progress shows the text with progress under it. Otherwise only
            // the text shows, which is blank when both are empty.
            if (message.text.isEmpty() && message.progress != null) {
                // 首字到来前只显示进度
                Progress(message.progress)
            } else {
                AnswerText(message.text)
                if (message.streaming && message.progress != null) {
                    Spacer(Modifier.height(8.dp))
                    Progress(message.progress)
                }
            }
        }
        // The action is read into a local val so the null check smart-casts.
        val action = message.action
        if (action != null) {
            Spacer(Modifier.height(14.dp))
            ActionCard(action = action, onConfirm = onConfirm, onCancel = onCancel)
        }
        if (message.sources.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // A 0.5dp hairline separates the answer from its sources.
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
            Spacer(Modifier.height(10.dp))
            Text("出处", style = RsType.caption.copy(fontWeight = FontWeight.Medium), color = c.textTertiary)
            Spacer(Modifier.height(6.dp))
            // Rows are labeled from 1, so the source at index 0 shows "1".
            message.sources.forEachIndexed { index, source ->
                SourceRow(
                    n = index + 1,
                    source = source,
                    expanded = openSource == index,
                    onClick = { openSource = if (openSource == index) null else index },
                )
            }
        }
    }
}

// ── 欢迎态 ───────────────────────────────────────────────────────
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Welcome(suggestions: List<String>, onAsk: (String) -> Unit) {
    val c = Rs.colors
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("想问点什么？", style = RsType.title, color = c.text)
        Spacer(Modifier.height(6.dp))
        Text(
            "哪天谁说过什么、答应过什么、定过什么，都可以问。回答会附上原话出处。",
            style = RsType.subhead,
            color = c.textSecondary,
        )
        Spacer(Modifier.height(20.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip sends its text exactly as given, with no trimming or blank check, unlike
            // the input bar's submit.
            suggestions.forEach { suggestion ->
                Text(
                    suggestion,
                    style = RsType.subhead,
                    color = c.accent,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(c.accentSoft)
                        .springClick { onAsk(suggestion) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}

// ── 待确认动作卡（改一下 —— 预览，而不是裸按钮）──────────────────
@Composable
private fun ActionCard(
    action: AskAction,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val c = Rs.colors
    // 四态一张卡：未确认动作和已执行的共用一套外观，一眼看出“改过什么、是否生效”
    val (tint, statusLabel, statusColor) = when (action.state) {
        AskActionState.Pending -> Triple(c.accentSoft, "要改一下吗", c.accent)
        AskActionState.Done -> Triple(c.good.copy(alpha = 0.10f), "✓ 已改好", c.good)
        AskActionState.Cancelled -> Triple(c.background, "已取消", c.textTertiary)
        AskActionState.Failed -> Triple(c.critical.copy(alpha = 0.08f), "没改成", c.critical)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tint)
            .padding(14.dp),
    ) {
        Text(
            statusLabel,
            style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
            color = statusColor,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            action.summary,
            style = RsType.body.copy(fontWeight = FontWeight.Medium),
            color = if (action.state == AskActionState.Cancelled) c.textTertiary else c.text,
        )
        action.detail?.let {
            Text(
                it,
                style = RsType.subhead,
                color = c.textSecondary,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Every state except Pending stops here, so the confirm and cancel buttons exist only
        // until the repository moves the action to another state.
        if (action.state != AskActionState.Pending) return@Column
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Text(
                "确认",
                style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
                color = Color.White,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(c.accent)
                    .springClick(onConfirm)
                    .padding(horizontal = 18.dp, vertical = 8.dp),
            )
            Text(
                "算了",
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                color = c.textSecondary,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(c.card)
                    .springClick(onCancel)
                    .padding(horizontal = 18.dp, vertical = 8.dp),
            )
        }
    }
}

// ── 进度指示：脉动点 + 进度文字 ──────────────────────────────────
@Composable
private fun Progress(text: String) {
    val c = Rs.colors
    val transition = rememberInfiniteTransition(label = "progress")
    // Pulse runs linearly from 0.45 to 1 over 700ms and then back again, forever, while this
    // progress row stays composed.
    val pulse by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "a",
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(7.dp)
                .alpha(pulse)
                .clip(CircleShape)
                .background(c.accent),
        )
        Spacer(Modifier.width(8.dp))
        // Text alpha is 0.6 + pulse × 0.4. At pulse 0.45 that gives 0.78, and at pulse 1 it gives
        // 1.0, so the text pulses in a narrower range than the dot.
        Text(text, style = RsType.subhead, color = c.textSecondary, modifier = Modifier.alpha(0.6f + pulse * 0.4f))
    }
}

// ── 出处行（点开见原话上下文）────────────────────────────────────
@Composable
private fun SourceRow(n: Int, source: AskSource, expanded: Boolean, onClick: () -> Unit) {
    val c = Rs.colors
    // While AppGraph reports memory as not ready, memory is null. Event lookup and the event sheet
    // are then skipped, and the row falls back to source data.
    val memory = if (AppGraph.isMemoryReady) AppGraph.memory else null
    // event 出处按 id 取事件；取不到或不是 event 出处时为 null，标题退回 source.title
    val event by produceState<MemoryEvent?>(null, source.id, source.kind) {
        value = if (source.kind == "event" && memory != null) {
            runCatching { memory.eventById(source.id) }.getOrNull()
        } else null
    }
    // 点「查看这件事」时弹出事件档案
    var showEvent by remember { mutableStateOf(false) }
    // The sheet is composed only when the flag is set and both memory and the looked-up event are
    // present. Its dismiss callback clears the flag.
    if (showEvent && memory != null) {
        event?.let { EventSheet(it, memory) { showEvent = false } }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .springClick(onClick)
            .padding(vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(c.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "$n",
                    style = RsType.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                    color = c.accent,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(sourceTime(source.at), style = RsType.caption, color = c.textTertiary)
            Spacer(Modifier.width(6.dp))
            // 标签优先用事件当前标题；line 出处显示说话人与原话
            val label = when {
                source.kind == "line" -> "${lineSpeaker(source.title)}：${source.quote}"
                else -> event?.title ?: source.title
            }
            Text(
                label,
                style = RsType.subhead,
                color = c.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // 事件被编辑过时标出
            if (event?.editedAt != null) {
                Spacer(Modifier.width(6.dp))
                Text("已编辑", style = RsType.caption, color = c.textTertiary)
            }
        }
        // When expanded, the row shows the quote in quotation marks. The "查看这件事" link is added
        // only if the event resolved.
        AnimatedVisibility(visible = expanded) {
            Column(Modifier.padding(start = 26.dp, top = 6.dp)) {
                Text(
                    "“${source.quote}”",
                    style = RsType.subhead,
                    color = c.text,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.background)
                        .padding(10.dp),
                )
                if (event != null) {
                    Text("查看这件事 ›", style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = c.accent,
                        modifier = Modifier.padding(top = 6.dp).springClick { showEvent = true })
                }
            }
        }
    }
}

// ── 输入栏 ───────────────────────────────────────────────────────
@Composable
private fun InputBar(
    streaming: Boolean,
    onSend: (String) -> Unit,
    onStop: () -> Unit,
    bottomPadding: Dp,
) {
    val c = Rs.colors
    // The draft lives only in this composable. The caller's key(conversation) recreates it as
    // empty when the conversation changes.
    var text by remember { mutableStateOf("") }
    // Does nothing for a blank draft or while streaming. Otherwise it sends the trimmed text and
    // then clears the draft. Example: "  hi  " is sent as "hi".
    val submit = {
        if (text.isNotBlank() && !streaming) {
            onSend(text.trim())
            text = ""
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 8.dp + bottomPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            textStyle = RsType.body.copy(color = c.text),
            cursorBrush = SolidColor(c.accent),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { submit() }),
            maxLines = 4,
            modifier = Modifier.weight(1f),
            decorationBox = { innerTextField ->
                Box(
                    Modifier
                        .shadow(
                            elevation = if (c.isDark) 0.dp else 8.dp,
                            shape = RoundedCornerShape(24.dp),
                            ambientColor = c.shadow,
                            spotColor = c.shadow,
                        )
                        .clip(RoundedCornerShape(24.dp))
                        .background(c.card)
                        .padding(horizontal = 18.dp, vertical = 13.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The placeholder shows only for a truly empty draft, so spaces alone hide it
                    // even though they cannot be sent.
                    if (text.isEmpty()) Text("念念不忘，必有回响...", style = RsType.body, color = c.textTertiary)
                    innerTextField()
                }
            },
        )
        Spacer(Modifier.width(10.dp))
        // The button uses the full accent only when there is sendable text or a stream to stop.
        val hasText = text.isNotBlank()
        Box(
            Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(if (hasText || streaming) c.accent else c.accentSoft)
                .springClick { if (streaming) onStop() else submit() },
            contentAlignment = Alignment.Center,
        ) {
            // A white square marks stop during streaming. Otherwise an arrow shows, white on
            // accent when there is text.
            if (streaming) {
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color.White),
                )
            } else {
                Text(
                    "↑",
                    style = RsType.title.copy(fontWeight = FontWeight.Bold),
                    color = if (hasText) Color.White else c.accent,
                )
            }
        }
    }
}

/**
 * A title starting with "uncertain:" shows the pending-confirmation label. A numeric title is a
 * 0-based speaker index shown from 1, so "0" becomes "说话人 1". Any other title shows unchanged.
 */
private fun lineSpeaker(title: String): String = when {
    title.startsWith("uncertain:") -> "待确认"
    title.toIntOrNull() != null -> "说话人 ${title.toInt() + 1}"
    else -> title
}

/**
 * Formats the date in the device's time zone as month and day with no padding, so March 5 gives
 * "3月5日". A space and formatClock's text for the same instant follow.
 */
private fun sourceTime(at: Long): String =
    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("M月d日")) + " " + formatClock(at)

/** Asks the latest user question in [messages] again. */
private fun AskRepository.retryLast(messages: List<AskMessage>) {
    // Does nothing if no user message exists. Otherwise it passes that message's stored text to
    // ask unchanged.
    messages.lastOrNull { it.role == AskRole.User }?.text?.let { ask(it) }
}
