/*
 * Renders imported audio records in Compose: a compact clickable timeline row and a detail sheet
 * for one record. The sheet draws nothing until the import-kind, memory and transcribe modules
 * report ready. It then collects the record by id and works out the record's local day. That day
 * keys the skill-card, transcript and memory-event flows, which the sheet narrows to what belongs
 * to this import. From the sheet the user can play the import's lines, open the summary card or an
 * event, change the kind or regenerate the summary (both disabled while the record is processing),
 * and delete it with a second tap that must come within three seconds.
 */
package app.garvimex.ui.importer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.digest.MemoryEvent
import app.garvimex.importer.ImportKind
import app.garvimex.importer.ImportRecord
import app.garvimex.importer.ImportRecordStatus
import app.garvimex.skills.SkillCard
import app.garvimex.ui.skills.SkillCardSheet
import app.garvimex.ui.skills.SkillIcon
import app.garvimex.ui.skills.skillInk
import app.garvimex.ui.skills.skillRepo
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.transcript.InlinePlayer
import app.garvimex.ui.transcript.LinePlayer
import app.garvimex.ui.transcript.PlaySource
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.formatClock
import app.garvimex.ui.verify.springClick
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each kind maps to one icon key; ImportLine passes the same key to SkillIcon and skillInk, so the
 * icon and the title colour always match.
 */
private fun kindIcon(k: ImportKind): String = when (k) {
    ImportKind.Normal -> "mic"
    ImportKind.Meeting -> "meeting"
    ImportKind.Call -> "chat"
    ImportKind.Training -> "bulb"
}

/** 正在处理 / 出错的状态字样；已完成返回 null（不占位）。 */
private fun statusText(r: ImportRecord): String? = when (r.status) {
    ImportRecordStatus.Transcribing -> "转写中"
    // Only the Summarizing wording depends on kind: Normal imports are tidied, while the other
    // kinds generate minutes.
    ImportRecordStatus.Summarizing -> if (r.kind == ImportKind.Normal) "整理中" else "生成纪要中"
    ImportRecordStatus.Failed -> "没完成"
    ImportRecordStatus.Done -> null
}

/** 「47 分钟」/「2 小时」 */
private fun length(ms: Long): String {
    // Whole minutes, truncated and floored at 1, so a span that is zero, negative or under a
    // minute still shows "1 分钟"; for example 2,820,000 ms gives 47, which returns "47 分钟".
    val min = (ms / 60_000).coerceAtLeast(1)
    if (min < 60) return "$min 分钟"
    val h = min / 60
    // For 125 minutes, h = 2 and m = 5, giving "2 小时 5 分"; for exactly 120 minutes m is 0 and the
    // result is just "2 小时".
    val m = min % 60
    return "$h 小时" + if (m > 0) " $m 分" else ""
}

/**
 * 时间线里的导入记录行：左侧起点时刻、
 * 中间「导入的会议」+ 音频名 · 时长 · 事件数、右侧箭头；整行可点。
 */
@Composable
fun ImportLine(r: ImportRecord, events: Int, onOpen: () -> Unit) {
    val c = Rs.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .springClick(onOpen)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clock column has a minimum width of 58dp, so titles line up across rows even when
        // clock strings differ in width.
        Text(
            formatClock(r.startAt),
            color = c.accent, style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.widthIn(min = 58.dp),
        )
        SkillIcon(kindIcon(r.kind), 28.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Uses the part of the kind's title before its first space, or the whole title if it
            // has no space.
            Text(
                "导入的${r.kind.title.substringBefore(" ")}",
                color = skillInk(kindIcon(r.kind)),
                style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
            )
            // listOfNotNull drops the third item when it is null. Status text wins while the
            // record is processing or has failed; for Done records the event count shows only when
            // it is positive.
            Text(
                listOfNotNull(
                    r.fileName.substringBeforeLast('.'),
                    length(r.endAt - r.startAt),
                    statusText(r) ?: events.takeIf { it > 0 }?.let { "$it 件事" },
                ).joinToString(" · "),
                color = if (r.status == ImportRecordStatus.Failed) c.critical
                else c.textSecondary,
                style = RsType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Text("›", color = c.textTertiary, style = RsType.title)
    }
}

/** 导入记录详情页：状态 / 纪要 / 播放 / 事件清单 / 类型改判 / 重新生成 / 删除。 */
@Composable
fun ImportRecordSheet(
    id: Long,
    onOpenEvent: (MemoryEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returns before drawing anything if any of the three modules is not ready, because the code
    // below reads importKinds, memory and transcripts from AppGraph.
    if (!AppGraph.isImportKindsReady || !AppGraph.isMemoryReady
        || !AppGraph.isTranscribeReady
    ) return
    val c = Rs.colors
    val ctx = LocalContext.current
    val importKinds = AppGraph.importKinds
    // remember(id) keeps one flow per id across recompositions, so collectAsState does not
    // resubscribe. The initial null, or a missing record, renders nothing.
    val record = remember(id) { importKinds.record(id) }.collectAsState(null).value ?: return
    val day = remember(record.startAt) {
        // The day is taken in the device's default zone. The cards, transcripts and events flows
        // are keyed on it, so they are rebuilt only when the record's start day changes.
        Instant.ofEpochMilli(record.startAt).atZone(ZoneId.systemDefault()).toLocalDate()
    }
    val skillRepository = remember { skillRepo() }
    val cards by remember(day) { skillRepository.cards(day) }.collectAsState(emptyList())
    val transcripts by remember(day) { AppGraph.transcripts.day(day) }
        .collectAsState(emptyList())
    val events by (remember(day) { AppGraph.memory.events(day) }).collectAsState(null)
    var openClause by remember { mutableStateOf<SkillCard?>(null) }

    // The summary card is looked up among that day's cards by cardId. It is null when no card
    // matches, which switches the summary area to its placeholder text.
    val card = cards.firstOrNull { it.id == record.cardId }
    // 本次导入整理出的事件：开始时间落在本次跨度内。
    val importEvents = (events ?: emptyList())
        .filter { it.startAt in record.startAt until record.endAt }
        .sortedBy { it.startAt }
    // 原文台词，按本次转写的段顺序。
    val dayLines = transcripts
        .filter { it.segmentId in record.segmentIds }
        .sortedBy { record.segmentIds.indexOf(it.segmentId) }
        .flatMap { it.lines }

    // When set, the clause sheet draws over this one; its dismiss clears openClause. It is set by
    // tapping the summary card row.
    openClause?.let { clause ->
        SkillCardSheet(clause, skillRepository) { openClause = null }
    }

    // Holds a kind that differs from the record's current kind; null means no change is pending.
    var picked by remember { mutableStateOf<ImportKind?>(null) }

    // The subtitle joins the kind title, start clock and length, and adds the channel-split note
    // only when byChannel is set.
    RsSheet(
        record.fileName.substringBeforeLast('.'),
        "${record.kind.title} · ${formatClock(record.startAt)} 开始" +
            " · ${length(record.endAt - record.startAt)}" +
            if (record.byChannel) " · 按左右声道分人" else "",
        onDismiss,
    ) {
        // 正在播这一个就显示内联播放器。
        val playingThis = (LinePlayer.source as? PlaySource.Import)?.recordId == record.id
        if (playingThis) InlinePlayer()
        // The record's error, when present, is appended after a colon; Done records get no status
        // line at all.
        statusText(record)?.let { status ->
            Text(
                status + (record.error?.let { "：$it" } ?: ""),
                color = if (record.status == ImportRecordStatus.Failed) c.critical
                else c.textSecondary,
                style = RsType.subhead,
            )
        }

        // Only non-Normal kinds have a summary card.
        if (record.kind != ImportKind.Normal) {
            // 纪要卡：可点开大卡。
            RsCard(padding = PaddingValues(16.dp), color = c.background) {
                if (card != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .springClick { openClause = card },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SkillIcon(card.icon, 36.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(card.title, color = c.text,
                                style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                                maxLines = 2)
                            Text(card.summary, color = c.textSecondary,
                                style = RsType.caption, maxLines = 3,
                                overflow = TextOverflow.Ellipsis)
                        }
                        Text("›", color = c.textTertiary, style = RsType.title)
                    }
                } else {
                    // Done and Failed records point the user to regenerate; records still in
                    // progress say the minutes will appear after transcription.
                    Text(
                        if (record.status == ImportRecordStatus.Done
                            || record.status == ImportRecordStatus.Failed
                        ) "还没有纪要，可以点下面“重新生成”"
                        else "转写完会自动生成纪要",
                        color = c.textTertiary, style = RsType.subhead,
                    )
                }
            }
        }

        // Playback starts at index 0 with a PlaySource.Import carrying this record's id. That id
        // is what makes playingThis true, which hides this button while the inline player shows.
        if (dayLines.isNotEmpty() && !playingThis) {
            // 本次转写的整段台词按顺序播放。
            ActionButton("▶ 播放整段", ActionKind.Secondary, onClick = {
                LinePlayer.play(ctx, dayLines, 0, PlaySource.Import(record.id))
            })
        }

        // 这次导入整理出的事：直接列出来，点了打开。
        if (importEvents.isNotEmpty()) {
            Text(
                "整理出的 ${importEvents.size} 件事", color = c.textTertiary,
                style = RsType.caption.copy(fontWeight = FontWeight.Medium),
            )
            RsCard(padding = PaddingValues(vertical = 4.dp), color = c.background) {
                // A hairline separator goes before every row except the first.
                importEvents.forEachIndexed { i, e ->
                    if (i > 0) Box(Modifier.padding(start = 16.dp).fillMaxWidth()
                        .height(0.5.dp).background(c.separator))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .springClick { onOpenEvent(e) }
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            formatClock(e.startAt),
                            color = c.accent,
                            style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
                            modifier = Modifier.widthIn(min = 46.dp),
                        )
                        Text(e.title, color = c.text, style = RsType.subhead,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f))
                        Text("›", color = c.textTertiary, style = RsType.subhead)
                    }
                }
            }
        }

        // 类型改判。
        Text(
            "类型不对？改了会重新生成纪要", color = c.textTertiary,
            style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        )
        // The chips show the pending pick if there is one, otherwise the current kind. Picking the
        // current kind again clears the pending pick.
        KindChoice(picked ?: record.kind) { k ->
            picked = if (k == record.kind) null else k
        }
        // While transcribing or summarizing, both the change-kind and regenerate buttons are
        // disabled.
        val busy = record.status == ImportRecordStatus.Transcribing
            || record.status == ImportRecordStatus.Summarizing
        // After changeKind, picked is reset so the chips follow the record's kind again. When
        // nothing is pending, the run branch offers regenerate, but only for non-Normal kinds.
        picked?.let { kind ->
            ActionButton(
                "改成“${kind.title}”并重新整理", ActionKind.Primary, enabled = !busy,
                onClick = {
                    importKinds.changeKind(record.id, kind)
                    picked = null
                },
            )
        } ?: run {
            if (record.kind != ImportKind.Normal) {
                // 没改类型时：重新生成纪要。
                ActionButton("重新生成纪要", ActionKind.Secondary, enabled = !busy,
                    onClick = { importKinds.regenerate(record.id) })
            }
        }

        // 删除：录音、原话、这次整理出的事和待办、纪要一起清，再点一次确认。
        if (AppGraph.isPrivacyReady) {
            // The coroutine scope belongs to this composition, so leaving the sheet cancels any
            // delete job still running.
            val scope = rememberCoroutineScope()
            // deleteArmed is keyed on record.id, so switching records starts unarmed.
            var deleteArmed by remember(record.id) { mutableStateOf(false) }
            var deleting by remember { mutableStateOf(false) }
            // The effect restarts each time deleteArmed changes. Once armed, it waits 3 s and then
            // disarms. For example, a first tap at t=0 and a second at t=2 s deletes; a second tap
            // at t=4 s only re-arms.
            LaunchedEffect(deleteArmed) {
                if (deleteArmed) { delay(3_000); deleteArmed = false }
            }
            ActionButton(
                when {
                    deleting -> "正在删除…"
                    deleteArmed -> "确定删除？再点一次"
                    else -> "删除这次导入"
                },
                ActionKind.Danger, enabled = !deleting,
                onClick = {
                    if (!deleteArmed) deleteArmed = true
                    else {
                        // Setting deleting first disables the button, so repeated taps cannot
                        // launch a second delete. It is cleared once deleteImport returns.
                        deleting = true
                        scope.launch {
                            val ok = AppGraph.privacy.deleteImport(ctx, record.id)
                            deleting = false
                            // The sheet closes only if deleteImport reports success; otherwise it
                            // stays open with the button enabled again.
                            if (ok) onDismiss()
                        }
                    }
                },
            )
            Text(
                "录音、原话、整理出的事和待办、纪要会一起删除，无法恢复。",
                color = c.textTertiary, style = RsType.caption,
            )
        }
    }
}
