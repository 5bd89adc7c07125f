/*
 * Renders one watchdog event as a row, with the clock time, the event label and optional detail,
 * and the battery level when known. A hairline follows unless the caller marks the row as last.
 * `label` turns each event type into its Chinese text. Its `when` has no `else`, so a new
 * `WatchdogEventType` must be added there before this compiles.
 */
package app.garvimex.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.capture.WatchdogEvent
import app.garvimex.capture.WatchdogEventType
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/** 一条守护记录：时间、事件、说明和当时电量。 */
@Composable
internal fun EventRow(event: WatchdogEvent, last: Boolean) {
    val c = Rs.colors
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(formatClock(event.at), color = c.textTertiary, style = RsType.subhead)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // Only `Killed` is tinted critical, so stops by the system stand out among routine
                // starts, pauses and resumes.
                Text(label(event.type), color = if (event.type == WatchdogEventType.Killed) c.critical else c.text, style = RsType.body)
                event.detail?.let { Text(it, color = c.textTertiary, style = RsType.caption) }
            }
            event.batteryPercent?.let {
                // The bolt is added only when `charging` is exactly true, so a null `charging`
                // reads like not charging: 80 with null shows "80%".
                Text("$it%" + if (event.charging == true) " ⚡" else "", color = c.textTertiary, style = RsType.caption)
            }
        }
        // `last` stops the card from ending on a separator.
        if (!last) Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
    }
}

private fun label(type: WatchdogEventType): String = when (type) {
    WatchdogEventType.ServiceStarted -> "开始聆听"
    WatchdogEventType.Killed -> "被系统停掉"
    WatchdogEventType.Recovered -> "重新拉起"
    WatchdogEventType.Paused -> "暂停"
    WatchdogEventType.Resumed -> "恢复聆听"
    WatchdogEventType.MicBusy -> "麦克风被占用"
    WatchdogEventType.MicReleased -> "麦克风已放开"
    WatchdogEventType.InputSwitched -> "切换录音输入"
}
