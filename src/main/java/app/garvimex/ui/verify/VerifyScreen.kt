/*
 * Builds the recording-and-background settings page as one lazy column of sections. The listening
 * card maps `capture.status` to a colored dot, a status line, a level wave and the buttons that
 * fit the current state. Before starting, it requests any permissions still missing. The setup
 * checklist is re-read after the user confirms a step, by bumping a counter that keys the
 * remembered list. The health section collects today's stats and watchdog events and shows at most
 * five rows, with a sheet for the full list. It runs the diagnostic export on a coroutine while a
 * busy flag disables the export button.
 */
package app.garvimex.ui.verify

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.garvimex.AppGraph
import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureState
import app.garvimex.capture.CaptureStatsRepository
import app.garvimex.capture.DayStats
import app.garvimex.capture.SetupGuide
import app.garvimex.capture.WatchdogEvent
import app.garvimex.capture.WatchdogEventType
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * “录音与后台”设置页：聆听开关与暂停、播放时不录、安静时段、录音输入、语音输入、麦克风占用、
 * 后台清单、今天的守护记录与诊断导出。
 */
@Composable
fun VerifyScreen(bottomPadding: Dp) {
    val capture = AppGraph.capture
    // The bottom padding is the caller's value plus 24 dp, so the last section keeps space above
    // whatever the caller reserved.
    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = bottomPadding + 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item { ListenCard(capture) }
        item(content = VerifyScreenComposableSingletons.quietSectionItem)
        item(content = VerifyScreenComposableSingletons.inputSectionItem)
        item(content = VerifyScreenComposableSingletons.voiceInputSectionItem)
        item(content = VerifyScreenComposableSingletons.micHolderSectionItem)
        item { SetupSection(AppGraph.setup) }
        item { HealthSection(AppGraph.stats) }
    }
}

@Composable
private fun ListenCard(capture: CaptureController) {
    val c = Rs.colors
    val context = LocalContext.current
    val status by capture.status.collectAsState()
    // Built once per entry into composition. `POST_NOTIFICATIONS` is a runtime permission only
    // from API 33, so older devices are asked for the microphone alone.
    val permissions = remember {
        listOf(Manifest.permission.RECORD_AUDIO) +
            if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
    }
    // Starting needs the microphone and notifications; whatever the answer, start reports the
    // outcome through the status (NoPermission when still refused).
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        capture.start()
    }
    // Requests only what is missing. With everything granted, `start` runs directly and no system
    // dialog appears.
    fun start() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) capture.start() else launcher.launch(missing.toTypedArray())
    }

    Section("聆听") {
        RsCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(
                    when (status.state) {
                        CaptureState.Listening, CaptureState.Recording -> c.good
                        CaptureState.Paused, CaptureState.MicBusy -> c.warning
                        CaptureState.Stopped, CaptureState.NoPermission -> c.textTertiary
                    },
                )
                Text(
                    stateLine(status.state, resumeAt(status.pausedUntil), status.quietName, status.busyDetail),
                    color = c.text, style = RsType.body, modifier = Modifier.padding(start = 10.dp),
                )
            }
            BreathingWave(
                status.level,
                active = status.state == CaptureState.Listening || status.state == CaptureState.Recording,
                recording = status.state == CaptureState.Recording,
                modifier = Modifier.padding(vertical = 12.dp).fillMaxWidth().height(40.dp),
            )
            // Stopped and NoPermission offer start through the permission check. Paused offers
            // resume or stop. Listening, Recording and MicBusy fall into `else`, which offers
            // timed pauses and stop.
            when (status.state) {
                CaptureState.Stopped, CaptureState.NoPermission ->
                    ActionButton("开始聆听", ActionKind.Primary, onClick = ::start)
                CaptureState.Paused -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ActionButton("现在恢复", ActionKind.Primary, onClick = capture::resume)
                    ActionButton("停止聆听", ActionKind.Danger, onClick = capture::stop)
                }
                else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The first number of each pair is the minutes passed to `capture.pause`,
                        // so the buttons pause for 15, 60 or 120 minutes.
                        listOf(15 to "暂停 15 分钟", 60 to "暂停 1 小时", 120 to "暂停 2 小时").forEach { (minutes, label) ->
                            ActionButton(label, ActionKind.Secondary, Modifier.weight(1f), onClick = { capture.pause(minutes) })
                        }
                    }
                    ActionButton("停止聆听", ActionKind.Danger, onClick = capture::stop)
                }
            }
            // The playback-skip switch appears only once `AppGraph` reports it ready. Its value
            // comes from `playbackSkip.enabled`, and toggling writes back through `setEnabled`.
            if (AppGraph.isPlaybackSkipReady) {
                val skip by AppGraph.playbackSkip.enabled.collectAsState()
                Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f).padding(end = 12.dp)) {
                        Text("外放声音时不转写", color = c.text, style = RsType.body)
                        Text("手机扬声器放着视频或音乐时录下的片段，有一半以上在放就跳过", color = c.textTertiary, style = RsType.caption)
                    }
                    Switch(
                        checked = skip, onCheckedChange = AppGraph.playbackSkip::setEnabled,
                        colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
                    )
                }
            }
        }
    }
}

/**
 * For Paused, the quoted quiet-rule name and the resume time are joined by a space. For example,
 * name 睡眠 with a time of 07:00 gives “睡眠” 暂停到 07:00. No name and no time gives just 已暂停, because
 * `resumeAt` turns 0 or `Long.MAX_VALUE` into null.
 */
private fun stateLine(state: CaptureState, until: Long?, quietName: String?, busy: String?): String = when (state) {
    CaptureState.Listening -> "正在聆听"
    CaptureState.Recording -> "有人说话，正在录"
    CaptureState.Paused -> listOfNotNull(
        quietName?.let { "“$it”" },
        until?.let { "暂停到 ${formatClock(it)}" } ?: "已暂停",
    ).joinToString(" ")
    // The detail follows a full-width colon only when `busy` is non-null. Otherwise the line is
    // just 麦克风被占用.
    CaptureState.MicBusy -> "麦克风被占用" + (busy?.let { "：$it" } ?: "")
    CaptureState.NoPermission -> "没有麦克风或通知权限"
    CaptureState.Stopped -> "已停止"
}

@Composable
private fun SetupSection(setup: SetupGuide) {
    val c = Rs.colors
    // Bumped after each mark so the list is read again.
    var tick by remember { mutableIntStateOf(0) }
    // Re-read only when `tick` changes. Settings changed in the system after a tap on 去设置 show
    // here only once `tick` changes or the section re-enters composition.
    val items = remember(tick) { setup.items() }
    Section("后台不被关掉") {
        RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)) {
            items.forEach { item ->
                Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f).padding(end = 12.dp)) {
                        Text(item.title, color = c.text, style = RsType.body)
                        Text(item.description, color = c.textTertiary, style = RsType.caption)
                    }
                    // `done` is a nullable Boolean. True means finished, false means the setting
                    // can be opened, and null means the system cannot tell, so the user confirms
                    // by hand.
                    when (item.done) {
                        true -> Text("已完成", color = c.good, style = RsType.subhead)
                        false -> Pill("去设置", true, onClick = { setup.open(item.key) })
                        // Can't be read from the system: open it, then let the user confirm.
                        null -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The item keyed "lock" gets only the confirm pill, with no 去设置
                            // button.
                            if (item.key != "lock") Pill("去设置", false, onClick = { setup.open(item.key) })
                            Pill("已设好", true, onClick = { setup.markDone(item.key); tick++ })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun HealthSection(stats: CaptureStatsRepository) {
    val c = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once, so a screen left open past midnight keeps showing the earlier day's data.
    val today = remember { LocalDate.now() }
    // Both flows are remembered under `today` so they aren't rebuilt on each recomposition. `day`
    // is null and `events` is empty until each flow first emits.
    val day by remember(today) { stats.dayStats(today) }.collectAsState(initial = null)
    val events by remember(today) { stats.watchdogEvents(today) }.collectAsState(initial = emptyList())
    // Sorted once per new events list with `WatchdogEventByAtDescending`. The card shows the first
    // five of that order, and the sheet shows all of them.
    val sorted = remember(events) { events.sortedWith(WatchdogEventByAtDescending()) }
    var showAll by remember { mutableStateOf(false) }
    // Kept as a state object rather than a delegate, because the same object is handed to
    // `exportAndShareDiagnostics`. The button stays disabled until `busy.value` is false again.
    val busy = remember { mutableStateOf(false) }

    // The 全部 pill appears only when there are more than five events, which is exactly when the
    // card hides some.
    Section("今天的后台记录", trailing = {
        if (sorted.size > 5) Pill("全部 ${sorted.size} 条", false, onClick = { showAll = true })
    }) {
        RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)) {
            day?.let { Text(summary(it), color = c.textSecondary, style = RsType.subhead, modifier = Modifier.padding(bottom = 8.dp)) }
            if (sorted.isEmpty()) Text("今天还没有记录", color = c.textTertiary, style = RsType.body)
            // The last flag falls on the final shown row. With 3 events that is index 2. With 8
            // events only five show, so it is index 4.
            sorted.take(5).forEachIndexed { index, event -> EventRow(event, index == minOf(sorted.size, 5) - 1) }
        }
        Box(Modifier.padding(top = 12.dp)) {
            ActionButton(if (busy.value) "正在导出…" else "导出诊断记录", ActionKind.Secondary, enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { exportAndShareDiagnostics(stats, context, busy) }
            })
        }
    }
    if (showAll) AllEventsSheet(sorted, onDismiss = { showAll = false })
}

/**
 * Builds the one-line day summary. Durations drop seconds, so anything under a minute reads 不到 1
 * 分钟, and a `speechMillis` of 3,900,000 gives 1 小时 5 分. The kill count and gap appear only when
 * `killedCount` is above zero. The two power figures each appear only when non-null.
 */
private fun summary(day: DayStats): String = buildString {
    append("${day.segmentCount} 段，说话 ${formatDuration(day.speechMillis, false)}，在听 ${formatDuration(day.runningMillis, false)}")
    if (day.killedCount > 0) append("；被系统停掉 ${day.killedCount} 次，漏掉约 ${formatDuration(day.gapMillis, false)}")
    // `%%` prints a literal percent sign, so 2.34 becomes 整机每小时耗电 2.3%.
    day.dischargePerHour?.let { append("；整机每小时耗电 %.1f%%".format(it)) }
    day.appPowerPerHour?.let { append("，自身约 %.1f%%".format(it)) }
    append("；占用 ${formatBytes(day.storageBytes)}")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AllEventsSheet(events: List<WatchdogEvent>, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Rs.colors.card) {
        Text("今天的后台记录", color = Rs.colors.text, style = RsType.title, modifier = Modifier.padding(horizontal = 20.dp))
        LazyColumn(
            Modifier.fillMaxHeight(0.92f),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 28.dp),
        ) {
            items(
                events.size,
                key = AllEventsSheetKey({ index, event -> "${event.at}-$index" }, events),
                contentType = AllEventsSheetContentType(events),
            ) { index -> AllEventsSheetItem(events, events)(this, index) }
        }
    }
}
