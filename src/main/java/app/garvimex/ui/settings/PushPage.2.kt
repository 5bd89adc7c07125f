package app.garvimex.ui.settings

import android.os.Build
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.push.NotificationTest
import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannels
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard

// 推送设置页：权限卡、说明文字、测试按钮、通道列表、最近推送记录，以及新增 / 编辑通道的弹层。
@Composable
fun PushPage(repo: PushChannels, bottomPadding: Dp) {
    val colors = Rs.colors
    val channelsState = repo.channels.collectAsState(initial = emptyList())
    // remember keeps one logs(30) flow across recompositions. A fresh call on each pass would
    // restart collection every time.
    val logs = remember { repo.logs(30) }.collectAsState(initial = emptyList())

    val pendingTestChannel = remember { mutableStateOf<PushChannel?>(null) }
    val showAddChannel = remember { mutableStateOf(false) }

    // 通知权限申请结果：已授权 → 安排测试通知并提示；未授权 → 打开系统通知设置。
    val context = LocalContext.current
    val notifPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            NotificationTest.schedule(context)
            android.widget.Toast.makeText(
                context,
                "5 秒后发送测试通知",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        } else {
            // 没权限 → 直接打开系统通知设置页。
            android.widget.Toast.makeText(
                context,
                "没有通知权限，已打开系统设置",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when LocalContext is not an
            // Activity context.
            context.startActivity(
                android.content.Intent(
                    android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                ).putExtra(
                    android.provider.Settings.EXTRA_APP_PACKAGE,
                    context.packageName,
                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 8.dp,
            end = 16.dp,
            bottom = 24.dp + bottomPadding,
        ),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    ) {
        item {
            // 权限状态卡：精确闹钟 + 忽略省电优化。
            val canScheduleExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val am = context.getSystemService(android.app.AlarmManager::class.java)
                am.canScheduleExactAlarms()
            } else true
            // Both checks are plain reads, not observed state. They refresh only when this item
            // recomposes, so returning from system settings may show stale values.
            val ignoringBatteryOptimizations =
                context.getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(context.packageName)
            RsCard(padding = PaddingValues(16.dp)) {
                PermissionCardContent(
                    canScheduleExact = canScheduleExact,
                    ignoringBatteryOptimizations = ignoringBatteryOptimizations,
                    colors = colors,
                    context = context,
                    launcher = notifPermission,
                    scope = this,
                )
            }
        }
        item {
            Text(
                text = "手机通知照常发。加一个通道，还能把每日回顾、每天的记忆文档推到微信、飞书、钉钉、邮件；想交给你自己的智能体读，用“坚果云同步文件夹”或自定义接口。",
                style = RsType.subhead,
                color = colors.textSecondary,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp),
            )
        }
        item { TestButton(colors, channelsState, showAddChannel) }

        // Channels start as an empty list, so this card stays hidden until the first non-empty
        // emission.
        if (channelsState.value.isNotEmpty()) {
            item {
                RsCard(padding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)) {
                    ChannelCards(channelsState, repo, colors, pendingTestChannel, this)
                }
            }
        }

        // The header and the card are skipped together, so an empty log never leaves a lone title.
        if (logs.value.isNotEmpty()) {
            item {
                Text(
                    text = "最近推送",
                    style = RsType.section,
                    color = colors.textSecondary,
                    modifier = Modifier.padding(start = 4.dp, top = 12.dp),
                )
            }
            item {
                RsCard(padding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)) {
                    logs.value.forEachIndexed { idx, row ->
                        LogRow(row)
                        // Dividers go only between rows; the last row gets none.
                        if (idx != logs.value.lastIndex) {
                            Box(
                                modifier = Modifier
                                    .padding(start = 16.dp)
                                    .fillMaxWidth()
                                    .height(0.5.dp)
                                    .background(colors.separator),
                            )
                        }
                    }
                }
            }
        }
    }

    // Passing null opens the sheet for a new channel. Closing it resets the flag so the sheet goes
    // away.
    if (showAddChannel.value) {
        ChannelSheet(repo, null) { showAddChannel.value = false }
    }
    // A non-null channel opens the sheet for that channel. Clearing it to null on close removes
    // the sheet.
    pendingTestChannel.value?.let { ch ->
        ChannelSheet(repo, ch) { pendingTestChannel.value = null }
    }
}
