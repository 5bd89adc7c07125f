/*
 * Builds the About settings page in Compose: a header with the app icon and version, a hidden
 * developer-options card, and a column of titled info cards that share the AboutCard frame.
 * Tapping the version text seven times sets a flag in the "ui" SharedPreferences, and that flag is
 * read back on later visits. The developer card appears only when that flag is set and AppGraph
 * reports the updater ready. ExportProblemPill and CrashNotice are public so other screens can use
 * them, and both render nothing until AppGraph reports problem reports ready.
 */
package app.garvimex.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.R
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import kotlinx.coroutines.launch

/**
 * Preference key in the "ui" file. This page only ever writes true to it, so once unlocked the
 * developer options stay unlocked across restarts.
 */
private const val DEV_UNLOCKED = "devOptionsUnlocked"

@Composable
fun AboutPage(version: String?, bottom: Dp) {
    val colors = Rs.colors
    val ctx = LocalContext.current
    // 跨重启持久
    val prefs = remember { ctx.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    // The stored flag is read once, when this composable enters composition. After that, remember
    // keeps the in-memory copy, and the tap handler updates it together with the preference.
    var devUnlocked by remember { mutableStateOf(prefs.getBoolean(DEV_UNLOCKED, false)) }
    // The tap count is not persisted, so it starts again from zero whenever the page leaves
    // composition.
    var taps by remember { mutableIntStateOf(0) }

    // The caller's bottom inset is added to the fixed 24dp bottom padding, so the last card can
    // scroll clear of any overlay. For example, bottom = 56.dp gives 80dp.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp + bottom),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // 品牌抬头
        Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(76.dp)
                    .shadow(12.dp, RoundedCornerShape(20.dp), ambientColor = colors.shadow, spotColor = colors.shadow)
                    .clip(RoundedCornerShape(20.dp)),
            ) {
                Image(painterResource(R.drawable.ic_launcher_background), null, Modifier.fillMaxSize())
                Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.fillMaxSize())
            }
            Spacer(Modifier.height(14.dp))
            Text("龘办", color = colors.text, style = RsType.title)
            Spacer(Modifier.height(4.dp))
            Text("龘办的任务与通知客户端。", color = colors.textSecondary, style = RsType.subhead)
            // With a null version, the whole version line is hidden, and so is the only way to
            // unlock developer options.
            if (version != null) {
                Spacer(Modifier.height(4.dp))
                val versionText = displayVersion(version)
                Text(
                    text = "版本 $versionText",
                    color = colors.textTertiary,
                    style = RsType.caption,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable {
                            // Once unlocked, further taps are ignored and show no toast.
                            if (!devUnlocked) {
                                taps += 1
                                // Taps 1 to 3 are silent. Tap 4 shows 3 remaining, tap 5 shows 2,
                                // tap 6 shows 1, and tap 7 unlocks. The taps >= 7 branch is
                                // checked first so the seventh tap does not also show a countdown.
                                when {
                                    taps >= 7 -> {
                                        devUnlocked = true
                                        // apply() writes in the background. The in-memory state
                                        // flips immediately, so the card shows up without waiting
                                        // for the write.
                                        prefs.edit().putBoolean(DEV_UNLOCKED, true).apply()
                                        Toast.makeText(ctx, "已打开开发者选项", Toast.LENGTH_SHORT).show()
                                    }
                                    taps >= 4 -> Toast.makeText(ctx, "再点 ${7 - taps} 下打开开发者选项", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }

        // Both conditions are required; an unlocked flag alone does not show the card if the
        // updater isn't ready.
        if (devUnlocked && AppGraph.isUpdaterReady) PreviewCard()

        AboutCard("龘办是什么") {
            Text(
                "龘办是龘云网络的任务与通知客户端：在手机上查看待办、提醒和消息，直接和助理对话，把要做的事带回桌面。",
                color = colors.text, style = RsType.body,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "本地提醒、灵感和设置只存在本机；需要联网的功能只连接你配置的龘办服务。",
                color = colors.textSecondary, style = RsType.body,
            )
        }

        AboutCard("主要能做什么") {
            // Each pair is destructured into icon and text. The spacer is added only before rows
            // after the first, so there is no gap above the first row.
            HIGHLIGHTS.forEachIndexed { index, (emoji, desc) ->
                if (index > 0) Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // The fixed icon width lines up every description in the same column, whatever
                    // the emoji's rendered width.
                    Text(emoji, style = RsType.body, modifier = Modifier.width(28.dp))
                    Text(desc, color = colors.text, style = RsType.body)
                }
            }
        }

        AboutCard("隐私") {
            Text(
                "龘办令牌只保存在系统安全区；本地提醒、灵感和设置不上传。联网时只连接你填写的龘办服务和所选模型服务。",
                color = colors.text, style = RsType.body,
            )
        }

        AboutCard("问题反馈") {
            Text(
                "遇到闪退或功能不对，导出问题记录发给开发。只含运行情况和出错位置，不含原话、待办和密钥。",
                color = colors.textSecondary, style = RsType.body,
            )
            Spacer(Modifier.height(12.dp))
            ExportProblemPill()
        }

        AboutCard("关于项目") {
            Text(
                "龘办由 Longyun Network 维护，产品主页是 longban.example。版本更新暂未配置更新源，不会自动检查或推送新版本。",
                color = colors.textSecondary, style = RsType.body,
            )
            Spacer(Modifier.height(12.dp))
            HomepageLink()
        }
    }
}

/** 抬头版本号漂亮显示：0.1.3-preview.5 → 0.1.3 预览版 5；正式版保持原样。 */
fun displayVersion(version: String): String {
    // The match is anchored at both ends, and the greedy first group keeps everything before the
    // last "-preview.N". So "0.1.3-preview.5" becomes "0.1.3 预览版 5". Both "0.1.3" and
    // "0.1.3-preview.x" come back unchanged, because the suffix must be digits.
    val m = Regex("^(.+)-preview\\.(\\d+)$").matchEntire(version)
    return if (m != null) "${m.groupValues[1]} 预览版 ${m.groupValues[2]}" else version
}

@Composable
private fun AboutCard(title: String, content: @Composable () -> Unit) {
    val colors = Rs.colors
    // Shared card frame: a secondary-colour section title, a 10dp gap, then the caller's content
    // inside RsCard padding.
    RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) {
        Text(title, color = colors.textSecondary, style = RsType.section)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * Public constant, used both to open the page and, with the scheme stripped, as the displayed
 * text.
 */
const val HOMEPAGE_URL = "https://www.longban.example"

/** 产品主页入口：点浏览器打开，长按复制链接。 */
@Composable
private fun HomepageLink() {
    val colors = Rs.colors
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // A tap opens the link with ACTION_VIEW inside runCatching, so a failure such as no app
    // handling the intent is swallowed silently. A long press copies the URL to the clipboard and
    // confirms with a toast.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(
                onClick = {
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HOMEPAGE_URL))) }
                },
                onLongClick = {
                    clipboard.setText(AnnotatedString(HOMEPAGE_URL))
                    Toast.makeText(ctx, "已复制链接", Toast.LENGTH_SHORT).show()
                },
            )
            .padding(vertical = 4.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text("产品主页", color = colors.text, style = RsType.body)
            Text(HOMEPAGE_URL.removePrefix("https://"), color = colors.accent, style = RsType.subhead)
        }
        Text("›", color = colors.textTertiary, style = RsType.headline.copy(fontWeight = FontWeight.Normal), textAlign = TextAlign.End)
    }
    Spacer(Modifier.height(4.dp))
    Text("长按可复制链接", color = colors.textTertiary, style = RsType.caption)
}

// ————— 版本更新 —————

@Composable
private fun PreviewCard() {
    val colors = Rs.colors
    val updater = AppGraph.updater
    // The toggle never holds its own state. It calls setPreviewChannel, and the shown value comes
    // back through the previewChannel flow collected here.
    val previewOn by updater.previewChannel.collectAsState()
    AboutCard("开发者选项") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("接收预览版", color = colors.text, style = RsType.body)
                Spacer(Modifier.height(2.dp))
                Text("给开发测试用的新版本，可能不稳定。关掉后等下一个正式版自动换回。", color = colors.textSecondary, style = RsType.caption)
            }
            Spacer(Modifier.width(12.dp))
            Toggle(on = previewOn, onChange = { updater.setPreviewChannel(it) })
        }
        // isPreviewBuild is read as a plain property rather than collected, so it is only checked
        // again when this card recomposes.
        if (updater.isPreviewBuild) {
            Spacer(Modifier.height(8.dp))
            Text("当前装的是预览版", color = colors.accent, style = RsType.caption)
        }
    }
}

@Composable
fun ExportProblemPill(label: String = "导出问题记录", onDone: () -> Unit = {}) {
    // Returns before any state is created, so the pill is absent entirely, rather than disabled,
    // until problem reports are ready.
    if (!AppGraph.isProblemReportsReady) return
    val ctx = LocalContext.current
    // The coroutine scope is tied to this composition, so leaving the screen cancels an export
    // that is still running.
    val scope = rememberCoroutineScope()
    // busy both swaps the label to the in-progress text and makes repeat taps no-ops, so only one
    // export runs per pill at a time.
    val busy = remember { mutableStateOf(false) }
    Pill(
        text = if (busy.value) "正在导出…" else label,
        false,
        onClick = {
            if (busy.value) return@Pill
            busy.value = true
            // Shares the exported report, or shows a failure toast; busy is cleared either way.
            scope.launch { exportProblemReport(ctx, onDone, busy) }
        },
    )
}

@Composable
fun CrashNotice(topGap: Dp = 0.dp) {
    // The notice shows only when problem reports are ready and lastCrashAt holds a value. It
    // disappears only when that flow emits null.
    if (!AppGraph.isProblemReportsReady) return
    val colors = Rs.colors
    val lastCrashAt by AppGraph.problemReports.lastCrashAt.collectAsState()
    if (lastCrashAt == null) return
    // The caller's top gap is emitted only when the notice is actually shown, so an absent notice
    // takes no space.
    Spacer(Modifier.height(topGap))
    RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)) {
        Text("龘办上次意外退出了", color = colors.text, style = RsType.body)
        Spacer(Modifier.height(2.dp))
        Text("导出问题记录发给开发，方便查原因。", color = colors.textSecondary, style = RsType.caption)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ExportProblemPill()
            Text(
                "知道了",
                color = colors.textSecondary,
                style = RsType.subhead,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { AppGraph.problemReports.dismissCrashNotice() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * Pairs of an emoji and a description, destructured in order by the capabilities card; each pair
 * becomes one row.
 */
private val HIGHLIGHTS = listOf(
    "✅" to "查看龘办待办，长按即可完成、改期或复制链接",
    "🔔" to "龘办定时任务和本地往复提醒都走系统通知，可响铃、震动",
    "💬" to "直接和龘办助理对话，结果回到手机消息里",
    "🗂" to "灵感与本地记忆存在手机里，支持系统分享和桌面快捷方式",
    "📅" to "提醒可写入系统日历，锁屏也能看到下一步",
)
