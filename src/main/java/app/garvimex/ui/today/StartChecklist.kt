/*
 * Draws the dismissible onboarding checklist card at the top of the Today screen. Each of its five
 * steps gets a done state from capture status, the transcription settings flows, the local-model
 * prefs, WorkManager download state and the setup items. The main composable reads all these
 * sources, builds an ordered list of Step values and draws a segmented progress bar plus one
 * tappable row per step. A persisted flag in the "ui" prefs hides the card for good; it is written
 * either by the "不再显示" link or from a LaunchedEffect once every step is done. downloadWorkFlow and
 * downloadLine supply progress text, and SmallAction draws the inline buttons.
 */
package app.garvimex.ui.today

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.work.WorkInfo
import app.garvimex.AppGraph
import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureState
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.transcribe.local.LocalBackend
import app.garvimex.transcribe.local.LocalModels
import app.garvimex.ui.ShellNav
import app.garvimex.ui.settings.SettingsPage
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.springClick
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Boolean key in the "ui" SharedPreferences; this file only ever writes true, both on manual
 * dismissal and on automatic completion.
 */
private const val DISMISSED = "startChecklistDismissed"

/** Today 顶部的新手上手清单：权限 → 选转写方式（一键下载本机模型）→ 区分说话人 →
 *  整理模型 → 后台保活，进度实时。全部完成或手动关闭后永久隐藏。 */
@Composable
fun StartChecklist(capture: CaptureController, hasLlmKey: Boolean, topGap: Dp = 0.dp) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    var dismissed by remember { mutableStateOf(prefs.getBoolean(DISMISSED, false)) }
    // The early return skips every collectAsState and effect below, so once the card is dismissed
    // none of the flows are collected.
    if (dismissed) return

    val status by capture.status.collectAsState()
    // ts is null when transcription is not ready or the settings are not the Android
    // implementation; then tsReady falls back to false, isLocal to false, the backend to Cpu,
    // modelRev to 0, and every download flow emits only null.
    val ts = if (AppGraph.isTranscribeReady) AppGraph.transcribeSettings as? AndroidTranscribeSettings else null
    val tsReady by (ts?.ready?.collectAsState() ?: mutableStateOf(false))
    val isLocal = ts?.source?.collectAsState()?.value == TranscribeSource.Local
    val localBackend by (ts?.backend?.collectAsState() ?: mutableStateOf(LocalBackend.Cpu))
    val modelRev by (ts?.modelRevision?.collectAsState() ?: mutableStateOf(0))
    val asrPrefs = remember { context.getSharedPreferences("local-asr", Context.MODE_PRIVATE) }
    // These are re-read when modelRevision changes; the 打开 button below also sets speakersOn.
    val speakersReady = remember(modelRev) { LocalModels.ready(context, LocalModels.speakers) }
    // Defaults to true when the key was never written, so speakersOn is false only if something
    // stored false explicitly.
    var speakersOn by remember(modelRev) { mutableStateOf(asrPrefs.getBoolean("speakers-enabled", true)) }
    // Each flow is remembered without keys and is created once with the ts seen on first
    // composition; collection starts at null before the first emission.
    val workInfosNpu by remember {
        downloadWorkFlow(ts, context, LocalModels.workName(LocalBackend.Npu))
    }.collectAsState(initial = null)
    val workInfosCpu by remember {
        downloadWorkFlow(ts, context, LocalModels.workName(LocalBackend.Cpu))
    }.collectAsState(initial = null)
    val workInfosSpk by remember {
        downloadWorkFlow(ts, context, "speaker-model")
    }.collectAsState(initial = null)
    // Any non-null state from the NPU or CPU model work counts as downloading; the speaker-model
    // work is tracked separately and does not affect this.
    val anyDownloading = workInfosNpu != null || workInfosCpu != null
    // 后台设置是否全部完成：先缓存，回到前台时再刷新
    val allDoneState = remember { mutableStateOf(AppGraph.isReady && runCatching { AppGraph.setup.items().all { it.done == true } }.getOrDefault(false)) }
    val refreshAllDone = remember {
        {
            allDoneState.value = AppGraph.isReady && AppGraph.setup.items().all { it.done == true }
        }
    }
    // Re-reads the setup items on every ON_RESUME, so changes made while the screen was in the
    // background show up when the user returns.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME, onEvent = refreshAllDone)
    val allDone = allDoneState.value

    // Every capture state other than Stopped and NoPermission counts as listening, which marks the
    // first step done.
    val capturing =
        status.state != CaptureState.Stopped && status.state != CaptureState.NoPermission

    // Keyed on ts, asrPrefs and context so the same click lambda is reused across recompositions
    // unless one of them changes.
    val openSpeakers = remember(ts, asrPrefs, context) {
        // 用户主动一步：开说话人开关 + 入队本机转写模型与说话人模型。
        // 有 NPU 先下 NPU，再补下 CPU。
        {
            ts?.let {
                // Example: on a device where npuSupported() is true, this sets the backend to Npu,
                // switches the source to Local and queues the Npu download, then also queues Cpu;
                // otherwise only Cpu is queued.
                val b = if (LocalModels.npuSupported())
                    LocalBackend.Npu else LocalBackend.Cpu
                it.setBackend(b)
                it.setSource(TranscribeSource.Local)
                it.download(b)
                // 有 NPU 时也备好 CPU 模型
                if (b == LocalBackend.Npu) it.download(LocalBackend.Cpu)
            }
            // Runs even when ts is null, so the speaker switch and the speaker model download
            // happen without the transcription steps.
            asrPrefs.edit().putBoolean("speakers-enabled", true).apply()
            LocalModels.enqueueSpeakers(context)
        }
    }

    // transcribeSummary 描述两种转写方式（下载中时改为提示正在准备）；transcribeDetail
    // 附一行真实进度（百分比 / 失败原因 / 排队）。
    val transcribeSummary = if (anyDownloading) "正在准备本机转写" else "本机转写免费、录音不出手机（约 " +
        "${if (LocalModels.npuSupported()) 330 else 170} MB，建议连 WiFi" +
        "）；或用豆包云端"
    // Shown only for local transcription while a download runs or the model is not ready;
    // downloadLine returns null if the model for this backend is already ready.
    val transcribeDetail: String? = downloadLine(ts, localBackend, asrPrefs).takeIf { isLocal && (anyDownloading || !tsReady) }
    // The two buttons appear only while transcription is not ready and nothing is downloading, so
    // they vanish as soon as a model download is queued.
    val transcribeActions: (@Composable RowScope.() -> Unit)? = if (!tsReady && !anyDownloading) {
        {
            SmallAction("一键准备本机转写", true, openSpeakers)
            // remember inside the composable lambda keeps one stable click handler that opens the
            // transcript settings page.
            SmallAction("用豆包云端", false, remember { { ShellNav.openSettings(SettingsPage.Transcript) } })
        }
    } else null
    // 说话人区分：云端转写自带说话人；本机转写才需要本机模型
    val voiceTitle = "区分说话人"
    // Cloud transcription counts as done; local transcription needs both the speaker model present
    // and the switch on. Example: local, model ready, switch off gives false and the 打开 button.
    val voiceDone = !isLocal || (speakersReady && speakersOn)
    val voiceDetail =
        if (!isLocal) "用云端转写时由云端区分，不用设置"
        else if (!speakersReady) "本机转写时分出不同的人，模型约 7 MB"
        else "模型已下载，但开关没打开"
    // Progress text appears only while the speaker work flow reports a state, reading the stored
    // "download-Speakers" text or falling back to 排队中.
    val voiceProgress: String? =
        if (isLocal && !speakersReady && workInfosSpk != null)
            "说话人模型：" + (asrPrefs.getString("download-Speakers", null) ?: "排队中")
        else null
    // No buttons while speaker work is active; otherwise 下载 if the model is missing, 打开 if it is
    // present but switched off, and none once both hold.
    val voiceActions: (@Composable RowScope.() -> Unit)? =
        if (isLocal && workInfosSpk == null) {
            if (!speakersReady) {
                {
                    val dl = remember(asrPrefs, context) {
                        {
                            asrPrefs.edit().putBoolean("speakers-enabled", true).apply()
                            LocalModels.enqueueSpeakers(context)
                        }
                    }
                    SmallAction("下载", true, dl)
                }
            } else if (!speakersOn) {
                {
                    val on = remember(asrPrefs, modelRev) {
                        {
                            asrPrefs.edit().putBoolean("speakers-enabled", true).apply()
                            // Updates the local state at once so the step turns done without
                            // waiting for a model revision change to re-read the pref.
                            speakersOn = true
                        }
                    }
                    SmallAction("打开", true, on)
                }
            } else null
        } else null

    // List order drives the numbering, the progress segments and currentIndex, so reordering
    // entries changes which step is highlighted as next.
    val steps = listOf(
        Step("开始聆听", "允许麦克风和通知，有人说话才会录", capturing, SettingsPage.Capture),
        Step("选择转写方式", transcribeSummary, tsReady, SettingsPage.Transcript, transcribeDetail, transcribeActions),
        Step(voiceTitle, voiceDetail, voiceDone, SettingsPage.Voiceprint, voiceProgress, voiceActions),
        Step("设置整理模型", "填一个大模型密钥，把原话整理成事和待办", hasLlmKey, SettingsPage.Model),
        Step("后台不被关掉", "按清单关掉电池优化等，保证全天收音", allDone, SettingsPage.Capture),
    )
    val doneCount = steps.count { it.done }

    // All five done: the effect persists the flag and flips dismissed, and the return draws
    // nothing meanwhile; the next recomposition stops at the early return.
    if (doneCount == steps.size) {
        // 全部完成，自动收起并记住
        LaunchedEffect(Unit) {
            prefs.edit().putBoolean(DISMISSED, true).apply()
            dismissed = true
        }
        return
    }
    val countText = "$doneCount / ${steps.size}"
    // Never -1 here, because the all-done case already returned above, so some step is still
    // unfinished.
    val currentIndex = steps.indexOfFirst { !it.done }

    Spacer(Modifier.height(topGap))
    RsCard(padding = PaddingValues(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("上手清单", style = RsType.headline, color = Rs.colors.text)
            Spacer(Modifier.width(8.dp))
            Text(countText, style = RsType.caption, color = Rs.colors.accent)
            Spacer(Modifier.weight(1f))
            // Same two writes as the automatic dismissal: persisting first keeps the card hidden
            // in later compositions, and setting the state hides it now.
            val hide = remember(prefs) {
                {
                    prefs.edit().putBoolean(DISMISSED, true).apply()
                    dismissed = true
                }
            }
            Text(
                "不再显示",
                style = RsType.caption,
                color = Rs.colors.textTertiary,
                modifier = Modifier.springClick(onClick = hide).padding(4.dp),
            )
        }
        Spacer(Modifier.height(4.dp))
        // 进度段：每完成一项补上一段，一眼看见进展（不只是文字 x/y）
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            for (s in steps) {
                // One animated color per step, so a segment fades from the separator color to the
                // accent color when its step becomes done.
                val bar by animateColorAsState(
                    if (s.done) Rs.colors.accent else Rs.colors.separator,
                    label = "stepBar",
                )
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(bar),
                )
            }
        }
        // Every row, done or not, opens its step's settings page when tapped.
        steps.forEachIndexed { i, s ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .springClick { ShellNav.openSettings(s.page) }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .padding(top = 1.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // done is checked before currentIndex, so a finished step keeps
                                // the muted good color even though only unfinished steps can be
                                // current.
                                s.done -> Rs.colors.good.copy(alpha = 0.14f)
                                i == currentIndex -> Rs.colors.accent
                                else -> Rs.colors.accentSoft
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (s.done) "✓" else "${i + 1}",
                        style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = when {
                            s.done -> Rs.colors.good
                            i == currentIndex -> Color.White
                            else -> Rs.colors.accent
                        },
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        s.title,
                        style = RsType.body.copy(
                            fontWeight = if (i == currentIndex) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                        color = if (s.done) Rs.colors.textTertiary else Rs.colors.text,
                    )
                    // Finished steps drop their hint and show only a dimmed title.
                    if (!s.done) {
                        Text(s.hint, style = RsType.caption, color = Rs.colors.textSecondary)
                    }
                    // 进行中详情（下载进度 / 失败原因 / 排队）
                    s.progress?.let {
                        Text(it, style = RsType.caption, color = Rs.colors.accent)
                    }
                    s.actions?.let { actions ->
                        Spacer(Modifier.height(8.dp))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            actions()
                        }
                    }
                }
                if (!s.done) {
                    // 未完成的步骤显示箭头，点整行进入对应设置
                    Text(
                        "›",
                        style = RsType.headline.copy(fontWeight = FontWeight.Normal),
                        color = Rs.colors.textTertiary,
                    )
                }
            }
        }
    }
}

/**
 * Without settings there is nothing to track, so a single-null flow keeps the checklist treating
 * the downloads as idle.
 */
private fun downloadWorkFlow(
    settings: AndroidTranscribeSettings?,
    context: Context,
    name: String,
): Flow<WorkInfo.State?> = if (settings == null) {
    flowOf(null)
} else {
    LocalModels.downloadActive(context, name)
}

/**
 * 上手清单里本机转写模型那行的进度文案：模型已就绪时为 null；否则取 prefs 里
 * 记下的下载进度，取不到时显示排队中。
 */
private fun downloadLine(settings: AndroidTranscribeSettings?, backend: LocalBackend, prefs: SharedPreferences): String? {
    // Returns null without settings, and also when the model for this backend is ready, so no
    // progress line is shown.
    if (settings == null) return null
    if (settings.modelReady(backend)) return null // 已就绪：不显示进度
    // The key follows the backend name, for example "download-Cpu" for the Cpu backend, and the
    // line falls back to 排队中 when nothing has been stored yet.
    return "转写模型：" + (prefs.getString("download-${backend.name}", null) ?: "排队中")
}

/**
 * A pill-shaped text button. A filled one has white text on the accent color, otherwise accent
 * text sits on the soft accent background. It stays on one unwrapped line.
 */
@Composable
private fun SmallAction(text: String, filled: Boolean, onClick: () -> Unit) {
    Text(
        text,
        style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
        softWrap = false,
        maxLines = 1,
        color = if (filled) Color.White else Rs.colors.accent,
        modifier = Modifier
            .springClick(onClick = onClick)
            .clip(CircleShape)
            .background(if (filled) Rs.colors.accent else Rs.colors.accentSoft)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}
