/*
 * Renders the version and update settings page from the updater's state flow. It shows the current
 * version, a card for any pending update with actions that fit the state, a manual check button,
 * and the auto-check toggle. The pending card's data comes from info(), which keeps the update
 * details through download, assembly, install and failure, so the card stays on screen across
 * those steps. updateSummary reuses the same helpers to give a one-line status and a flag for
 * whether an update needs attention.
 */
package app.garvimex.ui.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.formatBytes
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.springClick
import app.garvimex.update.AppUpdater
import app.garvimex.update.UpdateInfo
import app.garvimex.update.UpdateState

/** 版本与更新页：当前版本、检查更新、新版本说明、下载安装、自动更新开关。 */
@Composable
fun UpdatePage(updater: AppUpdater, bottom: Dp) {
    val c = Rs.colors
    val context = LocalContext.current
    val state by updater.state.collectAsState()
    // Counts lifecycle resumes; it is a key of the canInstall remember below, so each return to
    // the foreground runs canInstall() again.
    var resume by remember { mutableIntStateOf(0) }
    // The Unit key keeps one effect for the page's lifetime; the block must end with
    // onPauseOrDispose, which has nothing to clean up here.
    LifecycleResumeEffect(Unit) {
        resume++
        onPauseOrDispose { }
    }
    // 回到前台时刷新"是否已允许安装"，让 UI 立即反映系统授权变更
    val canInstall = remember(resume, state) { updater.canInstall() }

    // 进入页面静默检查一次（已是最新/空闲时）
    LaunchedEffect(Unit) {
        // Reads the state only once, when the page first composes; a state of Checking or any
        // in-progress state skips the silent check. This call passes false, while the manual
        // button passes true.
        val s = state
        if (s is UpdateState.Idle || s is UpdateState.UpToDate) updater.check(false)
    }

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp + bottom),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        RsCard(Modifier.animateContentSize()) {
            Text("当前版本", style = RsType.subhead, color = c.textSecondary)
            Text("煜办 " + displayVersion(updater.currentVersion), style = RsType.title, color = c.text)
            Spacer(Modifier.height(4.dp))
            // Idle and Checking both read as checking. Failed shows its own message only when it
            // has no update info; otherwise it names the found version. Every other state falls to
            // the generic new-version line.
            val sub = when (val s = state) {
                UpdateState.Idle, UpdateState.Checking -> "正在检查…"
                is UpdateState.UpToDate -> "已是最新 · ${formatStamp(s.checkedAt)} 检查"
                is UpdateState.Failed -> if (s.info == null) s.message else "有新版本 ${displayVersion(s.info.versionName)}"
                else -> "有新版本"
            }
            // The warning color matches exactly the Failed-without-info case above. The cast is
            // needed because state is a delegated property, so Kotlin cannot smart-cast it.
            Text(
                sub, style = RsType.subhead,
                color = if (state is UpdateState.Failed && (state as UpdateState.Failed).info == null) c.warning else c.textTertiary,
            )
        }

        // A non-null value keeps the new-version card visible. AnimatedContent fades between
        // values, for example from null to an Available update's info after a check.
        val newInfo = info(state)
        AnimatedContent(
            targetState = newInfo,
            transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(150)) },
            label = "update",
        ) { info ->
            if (info != null) NewVersionCard(info, state, canInstall, updater) {
                // The allowInstall callback opens the system screen for this package's
                // unknown-source install permission. When the user comes back, the resume counter
                // refreshes canInstall.
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Taps do nothing while a check, download, assembly or install is running, so work
            // already underway cannot be restarted.
            Pill(
                text = if (state is UpdateState.Checking) "正在检查…" else "检查更新",
                filled = false,
                onClick = {
                    if (state !is UpdateState.Checking && !busy(state)) updater.check(true)
                },
            )
        }

        val autoCheck by updater.autoCheck.collectAsState()
        RsCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(end = 12.dp)) {
                    Text("自动检查更新", style = RsType.body, color = c.text)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        if (autoCheck) "每 6 小时和打开煜办时检查，有新版发通知" else "只在点“检查更新”时检查",
                        style = RsType.caption, color = c.textTertiary,
                    )
                }
                // The switch only calls setAutoCheck; the displayed value changes once the
                // autoCheck flow emits the new setting.
                Toggle(autoCheck, { updater.setAutoCheck(it) })
            }
        }
    }
}

/**
 * Builds the pending-update card: version, package kind and size, optional notes, then the
 * controls for the current state. allowInstall is supplied by the caller, because opening the
 * settings screen needs the page's context.
 */
@Composable
private fun NewVersionCard(
    info: UpdateInfo,
    state: UpdateState,
    canInstall: Boolean,
    updater: AppUpdater,
    allowInstall: () -> Unit,
) {
    val c = Rs.colors
    RsCard(Modifier.animateContentSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                displayVersion(info.versionName), style = RsType.title, color = c.text,
                modifier = Modifier.weight(1f),
            )
            Text(
                (if (info.incremental) "增量更新 · " else "完整安装包 · ") + formatBytes(info.downloadBytes),
                style = RsType.subhead, color = c.textTertiary,
            )
        }
        // Blank notes take no space; the text shown is trimmed.
        if (info.notes.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(info.notes.trim(), style = RsType.body, color = c.textSecondary)
        }
        Spacer(Modifier.height(16.dp))
        // The card can still be on screen during its fade-out after the state has moved to Idle,
        // Checking or UpToDate. The else branch then shows no controls.
        when (state) {
            is UpdateState.Available -> {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Pill("下载", filled = true, onClick = updater::download)
                    Pill("稍后", filled = false, onClick = updater::later)
                    Spacer(Modifier.weight(1f))
                    Text(
                        "跳过这个版本",
                        style = RsType.subhead,
                        color = c.textTertiary,
                        modifier = Modifier
                            .clip(CircleShape)
                            .springClick { updater.skip() }
                            .padding(horizontal = 6.dp, vertical = 9.dp),
                    )
                }
            }
            is UpdateState.Downloading -> {
                // A zero or unknown total shows an empty bar instead of dividing by zero; 3 MB
                // done of 12 MB gives 0.25.
                Progress(if (state.totalBytes > 0) state.doneBytes.toFloat() / state.totalBytes else 0f)
                Spacer(Modifier.height(8.dp))
                Text(
                    "已下载 ${formatBytes(state.doneBytes)} / ${formatBytes(state.totalBytes)}",
                    style = RsType.caption, color = c.textTertiary,
                )
            }
            is UpdateState.Assembling -> {
                Text("正在准备安装包…", style = RsType.subhead, color = c.textSecondary)
            }
            is UpdateState.Ready -> {
                // canInstall is refreshed on resume, so after the permission is granted the
                // install button replaces the prompt without leaving the page.
                if (canInstall) {
                    Pill("安装", filled = true, onClick = updater::install)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "先自动备份数据，然后系统会再弹一次确认，请点“更新”或“继续安装”。安装时录音会暂停十几秒，装好后自动继续",
                        style = RsType.caption, color = c.textTertiary,
                    )
                } else {
                    Text("需要先允许煜办安装应用", style = RsType.subhead, color = c.warning)
                    Spacer(Modifier.height(8.dp))
                    Pill("去允许", filled = true, onClick = allowInstall)
                }
            }
            is UpdateState.Installing -> {
                // During the backup phase a missing step falls back to a default label and a
                // missing progress value falls back to an empty bar.
                if (state.backingUp) {
                    Text(
                        state.step ?: "正在备份数据…", style = RsType.subhead, color = c.textSecondary,
                    )
                    Spacer(Modifier.height(8.dp))
                    Progress(state.progress ?: 0f)
                    Spacer(Modifier.height(6.dp))
                    Text("备份好后会自动进入安装，不用再点", style = RsType.caption, color = c.textTertiary)
                } else {
                    Text(
                        "请在系统弹窗里点“更新”或“继续安装”",
                        style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = c.accent,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "这一步是系统的安全确认，煜办没法代点。没看到弹窗的话，下拉通知栏点“煜办更新等待确认”",
                        style = RsType.caption, color = c.textTertiary,
                    )
                }
            }
            is UpdateState.Failed -> {
                Text(state.message, style = RsType.subhead, color = c.warning)
                Spacer(Modifier.height(8.dp))
                // Retry starts the download again instead of running a new check.
                Pill("重试", filled = false, onClick = updater::download)
            }
            else -> Unit
        }
    }
}

@Composable
private fun Progress(fraction: Float) {
    val c = Rs.colors
    // Clamps the value to 0..1 and eases each change over 400 ms, so large jumps between progress
    // reports appear smooth.
    val animated by animateFloatAsState(fraction.coerceIn(0f, 1f), tween(400), label = "progress")
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(CircleShape)
            .background(c.accentSoft),
        contentAlignment = Alignment.TopStart,
    ) {
        // The inner bar takes the animated fraction of the track width; at 0 it is not visible.
        Box(
            Modifier.fillMaxWidth(animated).fillMaxHeight().clip(CircleShape).background(c.accent),
        )
    }
}

/** 从状态里取出一份可操作的更新信息（下载中/完成/失败仍保留版本信息）。 */
private fun info(state: UpdateState): UpdateInfo? = when (state) {
    is UpdateState.Available -> state.info
    is UpdateState.Downloading -> state.info
    is UpdateState.Assembling -> state.info
    is UpdateState.Ready -> state.info
    is UpdateState.Installing -> state.info
    is UpdateState.Failed -> state.info
    else -> null
}

/**
 * True for the states in which work is already underway. Checking is tested on its own where this
 * is used.
 */
private fun busy(state: UpdateState) =
    state is UpdateState.Downloading || state is UpdateState.Assembling || state is UpdateState.Installing

/** 更新状态的一行摘要；第二项表示是否有更新待处理或正在进行。 */
fun updateSummary(current: String, state: UpdateState): Pair<String, Boolean> = when {
    // These states only count as pending when they carry info; a Failed check without info falls
    // back to the current version and false.
    state is UpdateState.Available || state is UpdateState.Ready || state is UpdateState.Failed ->
        info(state)?.let { "有新版本 ${displayVersion(it.versionName)}" to true } ?: (displayVersion(current) to false)
    // Integer Long math truncates: 3 of 12 bytes gives 25, and 2 of 3 gives 66. A total of zero
    // reports 0%.
    state is UpdateState.Downloading -> "正在下载 ${if (state.totalBytes > 0) state.doneBytes * 100 / state.totalBytes else 0L}%" to true
    state is UpdateState.Assembling || state is UpdateState.Installing -> "正在更新" to true
    // Idle, Checking and any other state show only the current version, flagged as not pending.
    state is UpdateState.UpToDate -> "${displayVersion(current)} · 已是最新" to false
    else -> displayVersion(current) to false
}
