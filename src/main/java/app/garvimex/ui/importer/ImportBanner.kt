/*
 * Builds the Today page's import banner from the importer's pending list and progress flows. Each
 * received file can have its start time changed, and an import kind is chosen for all of them.
 * Starting goes through the import-kinds service with the last chosen transcription source. While
 * importing, the banner shows the file, its percent, the segments cut and the queue length, with a
 * cancel for the head of the queue. An error from a finished run stays until it is dismissed.
 */
package app.garvimex.ui.importer

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.importer.AndroidAudioImporter
import app.garvimex.importer.ImportKind
import app.garvimex.importer.KindReason
import app.garvimex.importer.PendingImport
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.formatDuration
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.springClick
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * 今日页的导入横幅：收到的录音在这里选类型、定开始时间后开始导入；导入中显示进度，可取消；
 * 出错时显示原因。没有待导入也没在导入时不占位。
 */
@Composable
fun ImportBanner() {
    // AppGraph.importer is only read after this check, so the banner draws nothing until the
    // importer is ready.
    if (!AppGraph.isImporterReady) return
    val importer = AppGraph.importer
    val pending by importer.pending.collectAsState()
    val progress by importer.progress.collectAsState()
    // An error is shown until the user dismisses it or the next import replaces it.
    var dismissed by remember { mutableStateOf<String?>(null) }
    // An error shows only once nothing is running, and only if it differs from the last dismissed
    // message; a later error with the very same text stays hidden.
    val error = progress.error?.takeIf { !progress.running && it != dismissed }
    // With no pending files, nothing running or queued and no visible error, the card is not
    // composed at all.
    if (pending.isEmpty() && !progress.running && progress.queued == 0 && error == null) return
    val c = Rs.colors
    RsCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        // PendingImports reads AppGraph.importKinds, so the pending list is also skipped while
        // that service is not ready.
        if (pending.isNotEmpty() && AppGraph.isImportKindsReady) PendingImports(pending)
        if (progress.running || progress.queued > 0) {
            // Queued files with none running show only the waiting text; a null file name prints
            // as nothing.
            Text(
                if (progress.running) "正在导入 ${progress.fileName.orEmpty()} · ${progress.percent}%" else "等待导入",
                color = c.text, style = RsType.subhead, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // percent is read as 0 to 100 and scaled to the indicator's 0 to 1, so 45 draws 0.45.
            LinearProgressIndicator(
                progress = { progress.percent / 100f },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                color = c.accent, trackColor = c.separator,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each part is left out when its count is zero; with both left out the text is
                // empty, but its weight still pushes 取消 to the end.
                Text(
                    listOfNotNull(
                        progress.segments.takeIf { it > 0 }?.let { "已切出 $it 段" },
                        progress.queued.takeIf { it > 0 }?.let { "还有 $it 个在排队" },
                    ).joinToString(" · "),
                    color = c.textSecondary, style = RsType.caption, modifier = Modifier.weight(1f),
                )
                // The running file is the first started one in the queue.
                (importer as? AndroidAudioImporter)?.let { queue ->
                    Text("取消", color = c.critical, style = RsType.subhead, modifier = Modifier.springClick {
                        // The cancel link only exists when the importer is an
                        // AndroidAudioImporter; if next() returns null the tap does nothing.
                        queue.next()?.let { queue.cancel(it.pending.id) }
                    })
                }
            }
        }
        error?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = c.critical, style = RsType.caption, modifier = Modifier.weight(1f))
                // Stores the message itself, which the check at the top compares against.
                Text("知道了", color = c.accent, style = RsType.subhead, modifier = Modifier.springClick { dismissed = message })
            }
        }
    }
}

/** 待导入的录音：每个文件的开始时间可改，选好类型后一起开始。 */
@Composable
private fun PendingImports(pending: List<PendingImport>) {
    val c = Rs.colors
    val context = LocalContext.current
    val kinds = AppGraph.importKinds
    // kind starts null, and the kind choice and start button below only appear once it holds a
    // value; suggestKind is handed this state together with reason.
    val kind = remember { mutableStateOf<ImportKind?>(null) }
    val reason = remember { mutableStateOf<KindReason?>(null) }
    // Runs again whenever the pending list changes, so a new or discarded file can change the
    // suggestion.
    LaunchedEffect(pending) { suggestKind(kinds, pending, kind, reason) }
    // Without a start of its own, a file is taken to have ended now.
    val starts = remember { mutableStateMapOf<String, Long>() }
    // Start precedence: the user's pick, then the file's suggested start, then now minus its
    // duration; a 90-second file with neither, seen at 10:00:00, starts at 09:58:30.
    fun startOf(p: PendingImport) =
        starts[p.id] ?: p.info.suggestedStartAt ?: (System.currentTimeMillis() - p.info.durationMillis)

    Text(
        if (pending.size == 1) "收到一段录音" else "收到 ${pending.size} 段录音",
        color = c.text, style = RsType.body,
    )
    pending.forEach { p ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${p.info.displayName} · ${formatDuration(p.info.durationMillis, false)}",
                color = c.textSecondary, style = RsType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                formatStamp(startOf(p)) + " 开始", color = c.accent, style = RsType.caption,
                modifier = Modifier.padding(horizontal = 8.dp).springClick {
                    // The pickers open at the file's current start, and the chosen moment is
                    // stored under its id, overriding the suggestion.
                    pickStart(context, startOf(p)) { starts[p.id] = it }
                },
            )
            Text("不要", color = c.textTertiary, style = RsType.caption, modifier = Modifier.springClick {
                AppGraph.importer.discard(p.id)
            })
        }
    }
    kind.value?.let { picked ->
        KindChoice(picked) { kind.value = it }
        // Only the call folder and dual channel reasons get a note; any other reason or none shows
        // nothing.
        when (reason.value) {
            KindReason.CallFolder -> "看起来是通话录音"
            KindReason.DualChannel -> "左右声道各是一方，按声道分人"
            else -> null
        }?.let { Text(it, color = c.textTertiary, style = RsType.caption) }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A single file goes through start; several go through startBatch with ids and starts
            // in the same order and merge set.
            ActionButton("开始导入", ActionKind.Primary, Modifier.weight(1f), onClick = {
                // The transcription source is the last one chosen for a redo, which starts as the
                // one in the transcription settings.
                val asr = if (AppGraph.isRedoReady) AppGraph.redo.asr.lastChoice.value else TranscribeSource.Local
                if (pending.size == 1) kinds.start(pending[0].id, startOf(pending[0]), asr, picked)
                else kinds.startBatch(pending.map { it.id }, pending.map(::startOf), asr, picked, merge = true)
            })
        }
    }
}

/** Picks a date, then a time, starting from [at]; [onPicked] gets the chosen moment. */
private fun pickStart(context: Context, at: Long, onPicked: (Long) -> Unit) {
    // The start is shown in the device zone and the chosen local time is turned back into epoch
    // milliseconds with the same zone.
    val zone = ZoneId.systemDefault()
    val current = LocalDateTime.ofInstant(Instant.ofEpochMilli(at), zone)
    // The date dialog's months are 0-based and LocalDateTime's are 1-based, hence the -1 here and
    // +1 in the callback; seconds of the old start are dropped.
    DatePickerDialog(context, { _, year, month, day ->
        TimePickerDialog(context, { _, hour, minute ->
            onPicked(LocalDateTime.of(year, month + 1, day, hour, minute).atZone(zone).toInstant().toEpochMilli())
        }, current.hour, current.minute, true).show()
    }, current.year, current.monthValue - 1, current.dayOfMonth).show()
}
