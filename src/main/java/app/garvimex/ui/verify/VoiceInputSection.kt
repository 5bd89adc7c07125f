/*
 * Renders the voice-input recording settings panel from four state flows of VoiceInputCapture,
 * which are collected as Compose state so the panel recomposes whenever the capture side emits.
 * Every user change is written back through capture.update with a copy of the current settings
 * snapshot; the UI never mutates local state itself. While the master switch is on, the panel adds
 * a warning card when the accessibility service is not running, an OCR toggle, tappable per-app
 * exclusion chips and a footer line with today's count. openSettings is shared by the master
 * switch and the warning button to jump to the system accessibility page.
 */
package app.garvimex.ui.verify

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.appDisplayName
import app.garvimex.capture.VoiceInputCapture
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/**
 * 语音输入记录的设置区：总开关、服务没在运行时的提示、截屏识字开关、不记的应用，以及今日记录数。
 */
@Composable
fun VoiceInputSection(capture: VoiceInputCapture) {
    val s = Rs.colors
    val context = LocalContext.current
    // Each onChange below builds its update from this snapshot, so a change is based on the
    // settings as they were at the last recomposition.
    val settings by capture.settings.collectAsState()
    val serviceEnabled by capture.serviceEnabled.collectAsState()
    val todayCount by capture.todayCount.collectAsState()
    val seenApps by capture.seenApps.collectAsState()

    Section("语音输入") {
        RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)) {
            // The settings page is launched only on the off-to-on transition and only when
            // serviceEnabled, as read at this composition, is false; turning the switch off never
            // navigates.
            Toggle(
                title = "语音输入时记上下文",
                sub = "用输入法语音输入发出的每段话，连同当时屏幕上的对话一起记下；关掉则只按录音记你说的话",
                checked = settings.enabled,
                onChange = {
                    capture.update(settings.copy(enabled = it))
                    // 刚打开而服务没在运行：直接推出无障碍设置页
                    if (it && !serviceEnabled) openSettings(context)
                },
            )

            // Everything below is hidden while the master switch is off, but screenOcr and
            // excludedPackages stay in settings unchanged and reappear when it is turned back on.
            if (settings.enabled) {
                // 开关开着但服务没在运行：提示去无障碍里打开
                if (!serviceEnabled) {
                    Column(
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(s.warning.copy(alpha = 0.1f))
                            .padding(12.dp),
                    ) {
                        Text("语音输入记录没在运行", color = s.warning, style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold))
                        Text(
                            "在系统设置 → 无障碍里找到“${appDisplayName}语音输入记录”：没开就打开；显示开着的，先关掉再打开一次。小米有时开着却没真正启动，或者更新后需要重开。",
                            color = s.textSecondary, style = RsType.caption,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The Result returned by openSettings is ignored here, so if the settings
                        // page cannot be opened the tap simply does nothing.
                        Pill("去打开", true, onClick = { openSettings(context) })
                    }
                }

                Divider()
                Toggle(
                    "读不到时截屏识字",
                    sub = "微信、终端这类不让读取界面的应用，改为截屏在手机上识别文字。图片不保存、不上传，识完就丢",
                    checked = settings.screenOcr,
                    onChange = { capture.update(settings.copy(screenOcr = it)) },
                )

                // 只列出记录过的应用
                if (seenApps.isNotEmpty()) {
                    Divider()
                    Text("这些应用不记", color = s.text, style = RsType.body)
                    Text(
                        "点一下变成不记；密码框始终不读",
                        color = s.textTertiary, style = RsType.caption,
                    )
                    Spacer(Modifier.height(10.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tapping a chip flips its membership in excludedPackages: with {a},
                        // tapping app a gives {} and tapping app b gives {a, b}. A package is
                        // added only when it is not already present, so the same package is never
                        // added twice.
                        seenApps.forEach { app ->
                            val excluded = app.packageName in settings.excludedPackages
                            Text(
                                text = if (excluded) "${app.label} · 不记" else app.label,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(if (excluded) s.critical else s.background)
                                    .springClick {
                                        capture.update(settings.copy(
                                            excludedPackages = if (excluded) {
                                                settings.excludedPackages - app.packageName
                                            } else {
                                                settings.excludedPackages + app.packageName
                                            },
                                        ))
                                    }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                color = if (excluded) Color.White else s.textSecondary,
                                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                            )
                        }
                    }
                }
            }
        }

        // The count prefix appears only when todayCount is positive: 3 yields "今天记下了 3 条。"
        // followed by the privacy note, while 0 shows the note alone.
        if (settings.enabled) {
            Text(
                (if (todayCount > 0) "今天记下了 $todayCount 条。" else "") +
                    "上下文里会有别人的消息，和原话一样存在手机里，并随备份、同步和推送一起走。",
                modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp),
                color = s.textTertiary, style = RsType.caption,
            )
        }
    }

}

/** 打开系统无障碍设置页；打不开时返回失败的 Result */
private fun openSettings(context: Context) = runCatching {
    // runCatching turns any exception from startActivity, such as no activity handling the action,
    // into a failed Result instead of crashing the click handler. FLAG_ACTIVITY_NEW_TASK allows
    // the launch to work even when the context is not an Activity.
    context.startActivity(
        Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * Draws a 0.5dp separator line with 12dp of space above and below, used between the rows inside
 * the card.
 */
@Composable
private fun Divider() {
    Box(Modifier.padding(vertical = 12.dp).fillMaxWidth().height(0.5.dp).background(Rs.colors.separator))
}

/**
 * Lays out a title and subtitle column beside a Switch. The column takes weight 1f, so it fills
 * the space left over after the Switch takes its natural width. Long subtitles therefore wrap
 * instead of pushing the switch off the row. Every state change is passed straight to onChange,
 * and checked is whatever the caller reads from settings.
 */
@Composable
private fun Toggle(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val s = Rs.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = s.text, style = RsType.body)
            Text(sub, color = s.textTertiary, style = RsType.caption)
        }
        Switch(checked = checked, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = s.accent))
    }
}
