/*
 * Renders the settings area as a grouped list of status rows, each of which opens its own
 * sub-page, and animates between the list and the open sub-page. SettingsScreen owns two pieces of
 * state: the open page and an optional second layer inside it. Three things set the open page: a
 * tap on a row through onOpen, an external request through ShellNav.settingsPage, and the system
 * back key, which sets it back to null. A sub-page gets a top bar from this file and its body from
 * the caller's page slot, and it can swap that bar for a second layer through LocalSettingsInner.
 * SettingsList collects flows from the passed settings and from AppGraph services, checking each
 * service's ready flag first, and reduces each area to one line of text with an optional coloured
 * dot.
 */
package app.garvimex.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.garvimex.AppGraph
import app.garvimex.audio.InputKind
import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureState
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.DigestMode
import app.garvimex.digest.DigestSettings
import app.garvimex.skills.SkillOrigin
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.TranscribeSettings
import app.garvimex.ui.ShellNav
import app.garvimex.ui.ScrollToTopOnReselect
import app.garvimex.ui.envsound.envSoundSummary
import app.garvimex.ui.skills.skillRepo
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.theme.ThemeMode
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.Section
import app.garvimex.ui.verify.ThemeModePill
import app.garvimex.ui.verify.formatUpcoming
import app.garvimex.ui.verify.resumeAt
import app.garvimex.ui.verify.springClick
import app.garvimex.ui.voiceprint.LocalVoiceprint

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** 子页打开或关闭页内二级层的入口；传 null 回到子页本身。 */
val LocalSettingsInner = staticCompositionLocalOf<((InnerPage?) -> Unit)> { {} }

/**
 * 设置不是一页长单，是一个列表 + 每行单开的子页。
 */
@Composable
fun SettingsScreen(
    capture: CaptureController,
    transcribeSettings: TranscribeSettings,
    digestSettings: DigestSettings,
    themeMode: ThemeMode,
    onThemeMode: (ThemeMode) -> Unit,
    bottomPadding: Dp,
    page: @Composable (SettingsPage, Dp) -> Unit,
) {
    // 当前打开的子页；null 表示在设置列表。
    var openPage by rememberSaveable { mutableStateOf<SettingsPage?>(null) }
    // 子页里的二级层；非 null 时顶栏换成它的标题和返回。
    var innerPage by remember { mutableStateOf<InnerPage?>(null) }
    // 子页打开时，系统返回键先回到设置列表。
    BackHandler(enabled = openPage != null) { openPage = null }

    // 外部请求直接打开某个子页：跳过去，清掉二级层，再把请求清空。
    ShellNav.settingsPage.collectAsState().let { asked ->
        LaunchedEffect(asked.value) { asked.value?.let { openPage = it; innerPage = null; ShellNav.settingsPage.value = null } }
    }

    // The animation is keyed on openPage, so the content lambda must branch on target rather than
    // openPage; that lets the outgoing list or page keep drawing while it exits. Opening slides
    // the new page in from a third of the width and nudges the old one left by a sixth, and
    // closing mirrors this.
    AnimatedContent(
        targetState = openPage,
        transitionSpec = {
            if (targetState != null) {
                (slideInHorizontally { it / 3 } + fadeIn()) togetherWith
                    (slideOutHorizontally { -it / 6 } + fadeOut())
            } else {
                (slideInHorizontally { -it / 6 } + fadeIn()) togetherWith
                    (slideOutHorizontally { it / 3 } + fadeOut())
            }
        },
        label = "settingsPage",
    ) { target ->
        if (target == null) {
            // Rows only report the tapped page through onOpen; the actual switch happens by
            // writing openPage here, which also turns on the BackHandler above.
            SettingsList(
                capture = capture,
                transcribeSettings = transcribeSettings,
                digestSettings = digestSettings,
                themeMode = themeMode,
                onThemeMode = onThemeMode,
                bottomPadding = bottomPadding,
                onOpen = { openPage = it },
            )
        } else {
            // 子页自带顶栏，返回回到设置列表。
            Column(
                Modifier.fillMaxSize().background(Rs.colors.background)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)),
            ) {
                // 页内二级层在位时，顶栏用它的标题和返回。
                innerPage?.let { SubPageBar(it.title, it.backLabel, it.onBack) }
                    ?: SubPageBar(target.title, "设置") { openPage = null }
                // Sub-pages read LocalSettingsInner and call it with an InnerPage to take over the
                // top bar, or with null to give it back. innerPage uses plain remember, unlike the
                // saveable openPage, so a recreated activity reopens the page without its second
                // layer.
                CompositionLocalProvider(LocalSettingsInner provides { innerPage = it }) {
                    // Weight 1 gives the page body all height left under the bar, with content
                    // pinned to the top start.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The caller decides what each SettingsPage draws; it also gets
                        // bottomPadding so it can clear whatever sits below this screen.
                        page(target, bottomPadding)
                    }
                }
            }
        }
    }
}

/**
 * Top bar shared by sub-pages and their second layers: tappable back text on the left, title in
 * the middle.
 */
@Composable
private fun SubPageBar(title: String, backLabel: String, onBack: () -> Unit) {
    val c = Rs.colors
    // End padding is wider than start because the back text brings its own 8dp of horizontal
    // padding.
    Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 16.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(
            "‹ $backLabel",
            style = RsType.headline, color = c.accent,
            modifier = Modifier.springClick(onClick = onBack).padding(horizontal = 8.dp, vertical = 8.dp),
        )
        // The two equal weighted spacers split the free width, which centres the title between the
        // back text and the fixed 64dp spacer at the end.
        Spacer(Modifier.weight(1f))
        Text(title, style = RsType.headline, color = c.text)
        Spacer(Modifier.weight(1f))
        // Fixed width on the right so the title is not pushed against the edge; it is only truly
        // centred on screen when the back text is about this wide.
        Spacer(Modifier.width(64.dp))
    }
}

/**
 * Builds the top-level list; every row value is recomputed from state in composition, so it
 * updates as soon as any collected flow emits.
 */
@Composable
private fun SettingsList(
    capture: CaptureController,
    transcribeSettings: TranscribeSettings,
    digestSettings: DigestSettings,
    themeMode: ThemeMode,
    onThemeMode: (ThemeMode) -> Unit,
    bottomPadding: Dp,
    onOpen: (SettingsPage) -> Unit,
) {
    val c = Rs.colors
    // Each of these is a state-backed flow collected here so the matching row recomposes on
    // change.
    val captureStatus by capture.status.collectAsState()
    val ready by transcribeSettings.ready.collectAsState()
    val hasKey by digestSettings.hasKey.collectAsState()
    val presetId by digestSettings.presetId.collectAsState()
    // 没有声纹仓库时，声纹一行不出现。
    val voiceprint = LocalVoiceprint.current?.state?.collectAsState()?.value
    // The list state is created here so it can be handed to ScrollToTopOnReselect.
    val listState = rememberLazyListState()
    ScrollToTopOnReselect(listState)

    // Bottom padding adds 24dp to the caller's value, e.g. 80dp becomes 104dp, so the last row
    // clears whatever covers the bottom edge.
    LazyColumn(
        Modifier.fillMaxSize().background(c.background).windowInsetsPadding(WindowInsets.safeDrawing),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = bottomPadding + 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        item { Text("设置", style = RsType.largeTitle, color = c.text, modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp)) }

        item {
            Section("记录") {
                Group {
                    // 只在用的不是手机自带输入时带上设备名。
                    val inputs = if (AppGraph.isInputsReady) AppGraph.inputs.status.collectAsState().value.using else null
                    // Null when the input service is not ready or the active input is the phone
                    // itself, so the Listening label shows no device suffix in those cases.
                    val using = inputs?.takeIf { it.kind != InputKind.Phone }
                    // This when has no else branch, so any new CaptureState value must get a label
                    // here before the code compiles. Only Listening and Recording get the good
                    // dot; every other state gets the warning dot.
                    SettingsRow("录音与后台", when (captureStatus.state) {
                        CaptureState.Listening, CaptureState.Recording ->
                            "正在聆听" + (using?.let { " · ${it.name}" } ?: "")
                        // A paused state shows the quiet-period name plus 中 when there is one,
                        // otherwise 已暂停, then appends the formatted resume time only when resumeAt
                        // returns a value.
                        CaptureState.Paused ->
                            (captureStatus.quietName?.let { "${it}中" } ?: "已暂停") +
                                resumeAt(captureStatus.pausedUntil)?.let { at -> " · ${formatUpcoming(at)} 恢复" }.orEmpty()
                        CaptureState.MicBusy -> "麦克风被占用"
                        CaptureState.Stopped -> "未开启"
                        CaptureState.NoPermission -> "缺少权限"
                    }, if (captureStatus.state == CaptureState.Listening || captureStatus.state == CaptureState.Recording) c.good else c.warning) {
                        onOpen(SettingsPage.Capture)
                    }
                    Divider()
                    // Source and realtime exist only on the Android implementation; with any other
                    // TranscribeSettings, realtime falls back to false and the label falls back to
                    // the interval text.
                    val transcribeSrc = transcribeSettings as? AndroidTranscribeSettings
                    val source = transcribeSrc?.source?.collectAsState()?.value
                    val realtime = transcribeSrc?.realtime?.collectAsState()?.value ?: false
                    val interval by transcribeSettings.intervalMinutes.collectAsState()
                    // 队列态：真在转的时候说转，真有没转成的时候明说有几段。
                    val q = if (AppGraph.isTranscribeReady) AppGraph.transcripts.queue.collectAsState().value else null
                    val sourceLabel = source?.title ?: "豆包"
                    // Priority is: not ready, then failed, then running, then pending, then idle.
                    // With failed 2 and pending 5, the row reads 2 段没转成. The q!! calls cannot fail
                    // because each is reached only after a null-safe check showed q has a positive
                    // count.
                    SettingsRow("原话与转写", when {
                        !ready -> "转写未就绪"
                        (q?.failed ?: 0) > 0 -> "${q!!.failed} 段没转成"
                        q?.running == true -> "正在转写"
                        (q?.pending ?: 0) > 0 -> "$sourceLabel · ${q!!.pending} 段待转"
                        else -> "$sourceLabel · " + (if (realtime) "实时" else "每 ${interval} 分钟")
                    }, if (!ready || (q?.failed ?: 0) > 0) c.warning else c.good) {
                        onOpen(SettingsPage.Transcript)
                    }
                    // 没有环境音摘要时整行不出现。
                    envSoundSummary()?.let { summary ->
                        Divider()
                        // No dot colour is passed, so this row only shows text.
                        SettingsRow("环境音识别", summary, null) { onOpen(SettingsPage.EnvSound) }
                    }
                }
            }
        }

        item {
            Section("智能") {
                Group {
                    val digestSrc = digestSettings as? AndroidDigestSettings
                    val interval = digestSrc?.intervalMinutes?.collectAsState()?.value
                    // When no preset matches presetId, the name is left blank and the row value
                    // starts with the timing or price text.
                    val presetName = digestSettings.presets.firstOrNull { it.id == presetId }?.name ?: ""
                    val digestTiming = if (AppGraph.isDigestTimingReady) AppGraph.digestTiming else null
                    val timePointsMode = digestTiming?.mode?.collectAsState()?.value == DigestMode.TimePoints
                    val points = digestTiming?.timePoints?.collectAsState()?.value ?: emptyList()
                    // In time-points mode with 3 points this gives " · 每天 3 个时间点". Otherwise an
                    // interval of 30 gives " · 每 30 分钟", and a null interval adds nothing.
                    val path = if (timePointsMode) {
                        " · 每天 ${points.size} 个时间点"
                    } else {
                        interval?.let { " · 每 $it 分钟" }.orEmpty()
                    }
                    val balance = if (AppGraph.isLlmBalanceReady) AppGraph.llmBalance.state.collectAsState().value.balance else null
                    // The threshold reads as 0 when the balance service is not ready, and a zero
                    // threshold turns off the low check below.
                    val threshold = if (AppGraph.isLlmBalanceReady) AppGraph.llmBalance.threshold.collectAsState().value.toDouble() else 0.0
                    // 设了阈值时，余额低于阈值或已不可用就算偏低。
                    val low = balance != null && threshold > 0 && (balance.total < threshold || !balance.available)
                    // The timing path from above shows only when no balance is known; once a
                    // balance arrives, the price text replaces it.
                    val modelValue = when {
                        !hasKey -> "未填密钥"
                        balance != null && !balance.available -> "$presetName · 余额已用完"
                        balance != null -> "$presetName · ¥%.2f".format(balance.total) + (if (low) " 余额不多" else "")
                        else -> "$presetName$path"
                    }
                    SettingsRow("整理模型", modelValue, if (hasKey && !low) c.good else c.warning) { onOpen(SettingsPage.Model) }
                    Divider()

                    // Counts only skills that are enabled and do not have the Core origin, so core
                    // skills never add to 开了 N 个.
                    val enabledSkills = skillRepo().skills.collectAsState().value
                        .count { it.enabled && it.origin != SkillOrigin.Core }
                    SettingsRow("整理技能", "开了 $enabledSkills 个", null) { onOpen(SettingsPage.Skills) }
                    // Hotwords and push rows exist only once their services are ready; until then,
                    // the group simply has fewer rows.
                    if (AppGraph.isHotwordsReady) {
                        val words = AppGraph.hotwords.words.collectAsState().value
                        Divider()
                        SettingsRow("热词识别", if (words.isEmpty()) "未添加" else "${words.size} 个", null) {
                            onOpen(SettingsPage.Hotwords)
                        }
                    }
                    if (AppGraph.isPushReady) {
                        // This flow is collected with an empty starting list, so the row first
                        // reads 只发手机通知 until the channels arrive.
                        val channels = AppGraph.push.channels.collectAsState(emptyList()).value
                        Divider()
                        val enabled = channels.count { it.enabled }
                        SettingsRow("推送通道", if (enabled == 0) "只发手机通知" else "$enabled 个通道", null) {
                            onOpen(SettingsPage.Push)
                        }
                    }
                    voiceprint?.let { vp ->
                        Divider()
                        // The missing count is measured against 3 and floored at 0: with 1 sample
                        // it reads 还差 2 段样本, and a not-ready state with 3 or more samples reads 还差
                        // 0 段.
                        val voiceValue = if (vp.ready) "已能认出你 · ${vp.samples} 段"
                        else "还差 ${(3 - vp.samples).coerceAtLeast(0)} 段样本"
                        val voiceColor = if (vp.ready) c.good else c.warning
                        SettingsRow("声纹与人物", voiceValue, voiceColor) { onOpen(SettingsPage.Voiceprint) }
                    }
                }
            }
        }

        item {
            Section("数据") {
                Group {
                    // Cloud and local backup state are read under the same ready flag, so both are
                    // null or both are present.
                    val bk = if (AppGraph.isBackupReady) AppGraph.backup.state.collectAsState().value else null
                    val localState = if (AppGraph.isBackupReady) AppGraph.backup.local.collectAsState().value else null
                    // Degraded if either the cloud or the local target reports an error; newest is
                    // the later of the two last-success times, or null if neither has one.
                    val degraded = bk?.lastError != null || localState?.lastError != null
                    val newest = listOfNotNull(bk?.lastBackupAt, localState?.lastAt).maxOrNull()
                    // 已配置的备份源：云在前、本机在后。
                    val sources = buildList {
                        // A target joins the list only when it is set up (an account for cloud, a
                        // folder for local). It counts as ok only with no error and a recorded
                        // time.
                        bk?.takeIf { it.account != null }?.let { add(Triple("坚果云", it.lastError == null && it.lastBackupAt != null, it.lastBackupAt)) }
                        localState?.takeIf { it.folder != null }?.let { add(Triple("本机", it.lastError == null && it.lastAt != null, it.lastAt)) }
                    }
                    if (bk != null && sources.isNotEmpty()) {
                        // at!! is evaluated only when ok is true, and ok already requires a
                        // non-null time. A failed target gets the critical colour with strong set,
                        // so its text is tinted as well as its dot.
                        RowStatus("数据备份", sources.map { (name, ok, at) ->
                            Triple(if (ok) c.good else c.critical,
                                "$name ${if (ok) backupClock(at!!, true) else "失败"}", !ok)
                        }) { onOpen(SettingsPage.Backup) }
                    } else {
                        // Used when no target is set up. The text checks newest before degraded,
                        // but the dot checks degraded before newest, so one failing target beside
                        // an older success reads as "… 已备份" with a critical dot.
                        SettingsRow("数据备份", when {
                            bk == null -> "开发中"
                            newest != null -> "${backupClock(newest)} 已备份"
                            degraded -> "尚无成功备份"
                            else -> "未开启"
                        }, when {
                            bk == null -> null
                            degraded -> c.critical
                            newest != null -> c.good
                            else -> null
                        }) { onOpen(SettingsPage.Backup) }
                    }
                }
            }
        }

        item {
            Section("外观") {
                Group {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("日间 / 夜间", style = RsType.body, color = c.text, modifier = Modifier.weight(1f))
                        // Shows the current mode's label next to the pill that changes it; the
                        // change itself goes back to the caller through onThemeMode.
                        Text(
                            when (themeMode) {
                                ThemeMode.System -> "跟随系统"
                                ThemeMode.Light -> "日间"
                                ThemeMode.Dark -> "夜间"
                            },
                            style = RsType.subhead, color = c.textTertiary,
                        )
                        Spacer(Modifier.width(10.dp))
                        ThemeModePill(themeMode, onThemeMode)
                    }
                }
            }
        }

        item {
            Section("关于") {
                Group {
                    if (AppGraph.isUpdaterReady) {
                        val upd = AppGraph.updater
                        // 需要用户处理时加强调色点。
                        val (label, actionable) = updateSummary(upd.currentVersion, upd.state.collectAsState().value)
                        // updateSummary returns the label and whether the user needs to act; only
                        // the latter case gets the accent dot.
                        SettingsRow("版本更新", label, if (actionable) c.accent else null) { onOpen(SettingsPage.Update) }
                        Divider()
                    }
                    // Passes no status text and no dot, so only the title and chevron show.
                    SettingsRow("关于煜办", "", null) { onOpen(SettingsPage.About) }
                }
            }
        }
    }
}

/** 设置页里的一组：圆角卡，里面几行用细分割线隔开。 */
@Composable
private fun Group(content: @Composable () -> Unit) {
    // Wraps a group of rows in one card with only 2dp of vertical padding, since each row supplies
    // its own.
    RsCard(padding = PaddingValues(vertical = 2.dp)) { content() }
}

@Composable
private fun Divider() {
    // The separator starts 18dp in, which lines it up with the row text, and is half a dp tall.
    Box(Modifier.padding(start = 18.dp).fillMaxWidth().height(0.5.dp).background(Rs.colors.separator))
}

/** 设置列表里的一行：左边一句话，右边一句状态。点了进子页。 */
@Composable
private fun SettingsRow(title: String, value: String, valueColor: Color?, onClick: () -> Unit) {
    val c = Rs.colors
    Row(
        Modifier.fillMaxWidth().springClick(onClick = onClick).padding(horizontal = 18.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title never wraps or shrinks, so when space is short the value text takes the
        // truncation.
        Text(title, style = RsType.body, color = c.text, maxLines = 1, softWrap = false)
        // 值段占满剩余宽度，靠右排。
        Row(Modifier.weight(1f).padding(start = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            if (valueColor != null) {
                Box(Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(valueColor))
                Spacer(Modifier.width(6.dp))
            }
            // fill = false lets the value shrink and ellipsize without stretching, so the dot
            // stays right next to the text at the right edge.
            Text(value, style = RsType.subhead, color = c.textTertiary, modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        Text("›", style = RsType.headline.copy(fontWeight = FontWeight.Normal), color = c.textTertiary)
    }
}

/**
 * 同一行里并列几个来源的状态，各带一个色点；出错的那段文字也染上色点的颜色。
 */
@Composable
private fun RowStatus(title: String, parts: List<Triple<Color, String, Boolean>>, onClick: () -> Unit) {
    val c = Rs.colors
    Row(
        Modifier.fillMaxWidth().springClick(onClick = onClick).padding(horizontal = 18.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = RsType.body, color = c.text, maxLines = 1, softWrap = false)
        Row(Modifier.weight(1f).padding(start = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Parts keep their given order, which puts cloud first. Unlike SettingsRow, these
            // texts do not ellipsize, so long parts can overflow instead of truncating.
            parts.forEachIndexed { i, (dot, text, strong) ->
                if (i > 0) Spacer(Modifier.width(10.dp))
                Box(Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(dot))
                Spacer(Modifier.width(5.dp))
                Text(
                    text,
                    style = RsType.subhead,
                    color = if (strong) dot else c.textTertiary,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Text("›", style = RsType.headline.copy(fontWeight = FontWeight.Normal), color = c.textTertiary)
    }
}

/** 备份时间：今天只写钟点（bare 时连「今天」也不写），昨天写「昨天」，更早带月日（bare 时只写月/日）。 */
private fun backupClock(at: Long, bare: Boolean = false): String {
    // Converts to the device's time zone, so "today" and "yesterday" follow the local calendar
    // date.
    val t = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
    // This is a count of calendar days from the backup's date to today; a future timestamp gives a
    // negative count and falls through to the date branches.
    val days = ChronoUnit.DAYS.between(t.toLocalDate(), LocalDate.now())
    val hm = "%d:%02d".format(t.hour, t.minute)
    return when {
        // A backup at 9:05 today reads 今天 9:05, or just 9:05 when bare.
        days == 0L -> if (bare) hm else "今天 $hm"
        // Yesterday always includes 昨天 and the time, whether or not bare is set.
        days == 1L -> "昨天 $hm"
        // An older backup on March 4 reads 3/4 when bare, otherwise 3月4日 9:05.
        bare -> "${t.monthValue}/${t.dayOfMonth}"
        else -> "${t.monthValue}月${t.dayOfMonth}日 $hm"
    }
}
