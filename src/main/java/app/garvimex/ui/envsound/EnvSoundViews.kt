/*
 * Renders the environment-sound features in Compose: a one-line summary and a chip list for each
 * event, a tappable row of flagged segments that opens a sheet, the settings cards and page, an
 * hour-to-sound map and small canvas icons per tag. Each public entry point checks
 * `AppGraph.isEnvSoundReady` before it reads `AppGraph.envSound`, then reads settings from the
 * repository's state flows. Every settings change goes through `envSoundPageSet`, which passes a
 * modified `copy` of the current settings to `repository.update`. Inside the flagged sheet, a
 * one-slot player array and a playing-id state are shared by the play, stop and dispose paths, so
 * at most one segment plays at a time.
 */
package app.garvimex.ui.envsound

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.digest.MemoryEvent
import app.garvimex.envsound.EnvModelState
import app.garvimex.envsound.EnvSoundRepository
import app.garvimex.envsound.EnvSoundSettings
import app.garvimex.envsound.EnvStats
import app.garvimex.envsound.EnvTag
import app.garvimex.envsound.EventSounds
import app.garvimex.envsound.HourSound
import app.garvimex.envsound.MediaMode
import app.garvimex.envsound.SegmentSound
import app.garvimex.envsound.SegmentVerdict
import app.garvimex.envsound.SkipMode
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.springClick
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Tags first, then one "有…" entry per special sound; null when there is nothing to show
private fun EventSounds.line(): String? {
    // The tag titles are joined into one part, and each sound becomes a part of its own; the join
    // at the end puts " · " between parts.
    val parts = buildList {
        if (tags.isNotEmpty()) add(tags.joinToString("、") { it.title })
        sounds.forEach { add("有${it.title}") }
    }
    // For example, tags titled A and B plus one sound titled C give "A、B · 有C". With no tags and
    // no sounds the list is empty and the function returns null.
    return if (parts.isEmpty()) null else parts.joinToString(" · ")
}

/**
 * Uses the device's default zone to turn the epoch-millisecond start into a calendar day. That day
 * picks which per-day map is looked up for the event.
 */
private fun eventDate(e: MemoryEvent): LocalDate =
    Instant.ofEpochMilli(e.startAt).atZone(ZoneId.systemDefault()).toLocalDate()

// 事件“环境”摘要：次要的一行灰字，标签优先、再列出“有某声音”；空即不显示
@Composable
fun EventEnvLine(event: MemoryEvent, modifier: Modifier = Modifier) {
    // Returns before `AppGraph.envSound` is touched, and before any state is collected, so nothing
    // is emitted while the feature is not ready.
    if (!AppGraph.isEnvSoundReady) return
    val es = AppGraph.envSound
    val settings by es.settings.collectAsState()
    // Both flags must be on. With either one off the line stays hidden, even when data exists for
    // the event.
    if (!settings.enabled || !settings.showInSummaries) return
    val day = eventDate(event)
    val byEvent by EnvCache.eventSounds(es, day).collectAsState()
    // The per-day map is keyed by event id. An event with no entry shows nothing.
    val sounds = byEvent[event.id] ?: return
    val line = sounds.line() ?: return
    // A single line, so a long list of tags and sounds is cut off rather than wrapped.
    Text(line, modifier, color = Rs.colors.textTertiary, maxLines = 1, style = RsType.caption)
}

// 事件详情“环境”一段：标签 + “有某声音”小胶囊。空即不显示
@Composable
fun EventEnvDetail(event: MemoryEvent, modifier: Modifier = Modifier) {
    // Uses the same readiness and settings gates as EventEnvLine, so both views hide and show
    // together.
    if (!AppGraph.isEnvSoundReady) return
    val es = AppGraph.envSound
    val settings by es.settings.collectAsState()
    if (!settings.enabled || !settings.showInSummaries) return
    val day = eventDate(event)
    val byEvent by EnvCache.eventSounds(es, day).collectAsState()
    val map = byEvent[event.id] ?: return
    // Unlike `line()`, this check also counts the media flag. An entry whose only content is
    // `media == true` still shows the section, with just the media chip.
    if (map.tags.isEmpty() && map.sounds.isEmpty() && !map.media) return
    val c = Rs.colors
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("环境", color = c.textTertiary, style = RsType.caption.copy(fontWeight = FontWeight.Medium))
        Spacer(Modifier.height(6.dp))
        // Chips wrap onto new rows, with 6 dp of spacing in both directions.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // 标签用次级胶囊；“有某声音”用 accentSoft 强调；media 用通用弱标签
            map.tags.forEach { Tag(it.title, c.background, c.textSecondary) }
            map.sounds.forEach { Tag("有${it.title}", c.accentSoft, c.accent) }
            if (map.media) Tag("含疑似影视外放", c.background, c.textTertiary)
        }
    }
}

@Composable
private fun Tag(text: String, bg: Color, fg: Color) {
    Text(
        text,
        Modifier.clip(CircleShape).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        style = RsType.caption.copy(fontWeight = FontWeight.Medium),
    )
}

// A tappable summary row of flagged environment-sound segments that opens a sheet.
@Composable
fun EnvFlaggedRow(date: LocalDate) {
    // This row checks only `enabled` and not `showInSummaries`, so it shows even when summaries
    // are hidden.
    if (!AppGraph.isEnvSoundReady) return
    val r = AppGraph.envSound
    val settings by r.settings.collectAsState()
    if (!settings.enabled) return
    // `remember(date)` creates the flagged flow once per date rather than on every recomposition.
    // The empty initial value keeps the row hidden until the first emission.
    val list by remember(date) { r.flagged(date) }.collectAsState(initial = emptyList())
    if (list.isEmpty()) return

    val colors = Rs.colors
    var sheet by remember { mutableStateOf(false) }

    // Skipped segments that were restored are left out of this count, but the Skippable and Media
    // counts include restored entries.
    val skipped = list.count { it.verdict == SegmentVerdict.Skipped && !it.restored }
    val tip = list.count { it.verdict == SegmentVerdict.Skippable }
    val media = list.count { it.verdict == SegmentVerdict.Media }
    // Only non-zero counts appear. For example, one unrestored Skipped and one Media segment give
    // "已跳过 1 段 · 疑似影视 1 段". If every count is zero, for instance when all entries are restored
    // Skipped ones, the text falls back to the total "环境音 N 段".
    val summary = listOfNotNull(
        if (skipped > 0) "已跳过 $skipped 段" else null,
        if (tip > 0) "可跳过 $tip 段" else null,
        if (media > 0) "疑似影视 $media 段" else null,
    ).ifEmpty { listOf("环境音 ${list.size} 段") }.joinToString(" · ")

    // `springClick` sits before `padding`, so the whole rounded card, padding included, opens the
    // sheet.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.card)
            .springClick { sheet = true }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(colors.textTertiary))
        Spacer(Modifier.width(10.dp))
        Text(summary, Modifier.weight(1f), color = colors.textSecondary, style = RsType.subhead)
        Text("查看 ›", color = colors.accent, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
    }

    if (sheet) {
        // The sheet is shown only while the local flag is true. Dismissing it clears the flag,
        // which removes the sheet from composition.
        FlaggedSheet(r, list, { sheet = false })
    }
}

@Composable
private fun FlaggedSheet(
    repo: EnvSoundRepository,
    list: List<SegmentSound>,
    onDismiss: () -> Unit
) {
    val colors = Rs.colors
    val scope = rememberCoroutineScope()
    val context: Context = LocalContext.current
    // Holds the `segmentId` of the segment now playing, or null when idle. The preview pill reads
    // it to choose between "试听" and "停止".
    val playing = remember { mutableStateOf<Long?>(null) }
    // Single slot holding the player that is currently running, if any
    val players = remember { arrayOfNulls<MediaPlayer>(1) }

    // Keyed on Unit, so the effect is set up once per time the sheet is shown. When the sheet
    // leaves composition, any running player is stopped and released, so audio does not outlive
    // the sheet.
    DisposableEffect(Unit) {
        onDispose { flaggedSheetStopPlay(players, playing) }
    }

    RsSheet(
        "没有转写或被标记的录音",
        "判断错了可以找回；已跳过的录音至少保留 1 天",
        onDismiss
    ) {
        FlaggedSheetContent(list, colors, players, repo, scope, context, playing)
    }
}

/**
 * The getter and the setter below are the only access to the playing id used by the playback
 * helpers.
 */
private fun flaggedSheetPlayingId(state: MutableState<Long?>): Long? = state.value

private fun flaggedSheetSetPlayingId(state: MutableState<Long?>, id: Long?) {
    state.value = id
}

// Stops and releases the current player, ignoring failures, and clears the playing id
private fun flaggedSheetStopPlay(players: Array<MediaPlayer?>, state: MutableState<Long?>) {
    val player = players[0]
    if (player != null) {
        // Stop and release are wrapped separately, so a stop that throws for a player in a state
        // that does not allow stop still lets release run.
        runCatching { player.stop() }
        runCatching { player.release() }
    }
    // The slot and the id are cleared even when no player was held, which keeps the two in
    // agreement.
    players[0] = null
    flaggedSheetSetPlayingId(state, null)
}

@Composable
private fun ColumnScope.FlaggedSheetContent(
    list: List<SegmentSound>,
    c: RsColors,
    players: Array<MediaPlayer?>,
    repository: EnvSoundRepository,
    scope: CoroutineScope,
    context: Context,
    playingId: MutableState<Long?>,
) {
    // Segments are listed newest first, by start time.
    for (s in list.sortedByDescending { it.startAt }) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(c.background)
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The start time is shown as hour and minute in the device's zone, for example
                // "09:05".
                val t = Instant.ofEpochMilli(s.startAt).atZone(ZoneId.systemDefault())
                Text(String.format("%02d:%02d", t.hour, t.minute), style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold), color = c.text)
                Spacer(Modifier.width(8.dp))
                // Integer division truncates to whole seconds, with a minimum of 1. For example,
                // 1500 ms shows "1 秒", and 400 ms would give 0 but shows "1 秒".
                val secs = ((s.endAt - s.startAt) / 1000).coerceAtLeast(1)
                Text("${secs} 秒", style = RsType.caption, color = c.textTertiary)
                Spacer(Modifier.weight(1f))
                // The branches are checked in order: restored wins over reported, and both win
                // over the verdict. The else branch covers Media and any other verdict.
                val verdictTag = when {
                    s.restored -> "已找回"
                    s.reportedWrong -> "已标记判断错了"
                    s.verdict == SegmentVerdict.Skipped -> "已跳过"
                    s.verdict == SegmentVerdict.Skippable -> "可跳过"
                    else -> "疑似影视"
                }
                // Segments the user has already acted on, by restoring or reporting them, get the
                // "good" colour. All others stay secondary.
                val tagColor = when {
                    s.restored || s.reportedWrong -> c.good
                    else -> c.textSecondary
                }
                Text(verdictTag, style = RsType.caption.copy(fontWeight = FontWeight.Medium), color = tagColor)
            }

            // —— 这段为什么被判 ——
            val tagLine = s.tags.takeIf { it.isNotEmpty() }
                ?.joinToString("、") { it.title }
            // Null parts are dropped, and `distinct` drops the tag line when it equals the reason.
            // When both are null, nothing is shown.
            val reasons = listOfNotNull(s.reason, tagLine)
                .distinct()
            if (reasons.isNotEmpty()) {
                Text(
                    reasons.joinToString(" · "),
                    color = c.textTertiary,
                    style = RsType.caption,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            Spacer(Modifier.height(10.dp))

            // —— 操作：试听 / 转写 / 判断错了 ——
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Preview is offered only for segments whose audio is available. The label flips
                // because it reads the playing-id state, which the play helper updates.
                if (s.audioAvailable) {
                    val isPlaying = playingId.value == s.segmentId
                    Pill(if (isPlaying) "停止" else "试听", false) {
                        flaggedSheetPlay(s, repository, playingId, players, this)
                    }
                }
                // 已跳过或判为影视、且尚未找回的段落可以转写看全文
                if ((s.verdict == SegmentVerdict.Skipped || s.verdict == SegmentVerdict.Media) && !s.restored) {
                    // The primary-styled pill. It is hidden once the segment is restored.
                    Pill("转写这段", true) { flaggedSheetReport(scope, repository, s, context) }
                }
                // Once a segment is reported or restored, this button is hidden, so each segment
                // can be reported only through this path while neither flag is set.
                if (!s.reportedWrong && !s.restored) {
                    Pill("判断错了", false) { flaggedSheetMarkWrong(repository, s, context) }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

/** 环境音识别。 */
@Composable
fun EnvSoundSection(
    settingsState: State<EnvSoundSettings>,
    modelStateState: State<EnvModelState>,
    statsStateState: State<EnvStats?>,
    repository: EnvSoundRepository,
    c: RsColors,
) {
    // Shows the switch, skip and media cards side by side without the enabled gate or the noted
    // card that EnvSoundPage uses.
    RsCard { envSoundSwitchCard(repository, settingsState, modelStateState, c, this) }
    RsCard { envSoundSkipCard(c, repository, settingsState, statsStateState, this) }
    RsCard { envSoundMediaCard(c, repository, settingsState, this) }
}

// The card bodies of the page, in order: the switch and model, skipping, media, what is noted.
@Composable
private fun envSoundSwitchCard(
    repository: EnvSoundRepository,
    settingsState: State<EnvSoundSettings>,
    modelStateState: State<EnvModelState>,
    c: RsColors,
    column: ColumnScope,
) {
    // Delegated reads so that callbacks always see the current values.
    val settings by settingsState
    val modelState by modelStateState
    // The subtitle depends on the model state and, for two of the states, on whether the feature
    // is on. The download fraction is scaled and truncated, so a progress of 0.456 shows "45%".
    SwitchRow("环境音识别", when (val m = modelState) {
        EnvModelState.NotDownloaded -> if (settings.enabled) "准备下载模型（约 27 MB）" else "打开后下载约 27 MB 的识别模型"
        is EnvModelState.Downloading -> "正在下载模型 ${(m.progress * 100).toInt()}%"
        EnvModelState.Ready -> if (settings.enabled) "已开启" else "模型已下载"
        is EnvModelState.Failed -> m.message
    }, settings.enabled) { on ->
        envSoundPageSet(repository, settings.copy(enabled = on))
        // Every switch-on calls `downloadModel`, whatever the current model state. Switching off
        // only saves the settings.
        if (on) repository.downloadModel()
    }
    (modelState as? EnvModelState.Downloading)?.let { downloading ->
        Spacer(Modifier.height(10.dp))
        // The outer box is the full-width track. The inner box fills a share of it equal to the
        // progress, clamped to 0..1 so out-of-range values neither overflow nor go negative.
        Box(
            Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(c.accentSoft),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                Modifier.fillMaxWidth(downloading.progress.coerceIn(0f, 1f)).height(4.dp)
                    .clip(CircleShape).background(c.accent),
            )
        }
    }
    // The retry pill appears only when the download failed and the feature is still on.
    if (modelState is EnvModelState.Failed && settings.enabled) {
        Spacer(Modifier.height(10.dp))
        Pill("重新下载", true) { repository.downloadModel() }
    }
}

@Composable
private fun envSoundSkipCard(
    c: RsColors,
    repository: EnvSoundRepository,
    settingsState: State<EnvSoundSettings>,
    statsStateState: State<EnvStats?>,
    column: ColumnScope,
) {
    val settings by settingsState
    val statsState by statsStateState
    Text("跳过纯音乐和环境音", color = c.text, style = RsType.body)
    // Each skip mode has its own explanation, so a new SkipMode entry must be added here as well.
    Text(when (settings.skip) {
        SkipMode.Off -> "全部照常转写"
        SkipMode.MarkOnly -> "照常转写，只在原话页标出“可跳过”，先看看准不准"
        SkipMode.On -> "没人说话的片段不转写，省钱省电；在原话页可找回"
    }, color = c.textSecondary, style = RsType.caption)
    Spacer(Modifier.height(12.dp))
    // The selected index is the current mode's position in `entries`. The callback maps a tapped
    // index back through the same list, so the labels and the values stay in step.
    Segmented(
        SkipMode.entries.map { it.title },
        SkipMode.entries.indexOf(settings.skip),
    ) { envSoundPageSet(repository, settings.copy(skip = SkipMode.entries[it])) }
    // The stats start as null until the flow emits. The line is shown only when skipping is not
    // Off and at least one segment was marked.
    statsState?.let { st ->
        if (settings.skip != SkipMode.Off && st.marked > 0) {
            Spacer(Modifier.height(12.dp))
            // Optional parts are added only when non-zero. For example, with days 7, marked 12,
            // restored 2, reportedWrong 0 and savedMinutes 5, the text is "过去 7 天标记 12 段，你找回 2
            // 段，约省 5 分钟转写".
            val txt = buildString {
                append("过去 ${st.days} 天标记 ${st.marked} 段，你找回 ${st.restored} 段")
                if (st.reportedWrong > 0) append("，判断错了 ${st.reportedWrong} 次")
                if (st.savedMinutes > 0) append("，约省 ${st.savedMinutes} 分钟转写")
            }
            Text(txt, color = c.textTertiary, style = RsType.caption)
        }
    }
}

@Composable
private fun envSoundMediaCard(c: RsColors, repository: EnvSoundRepository, settingsState: State<EnvSoundSettings>, column: ColumnScope) {
    val settings by settingsState
    Text("疑似影视外放", color = c.text, style = RsType.body)
    Text(
        "有人声、配乐很强、又没认出是你。没有配乐的新闻、口播识别不了，照常记录",
        color = c.textSecondary,
        style = RsType.caption,
    )
    Spacer(Modifier.height(12.dp))
    // Uses the same index-to-entry mapping as the skip selector, applied to MediaMode.
    Segmented(
        MediaMode.entries.map { it.title },
        MediaMode.entries.indexOf(settings.media),
    ) { envSoundPageSet(repository, settings.copy(media = MediaMode.entries[it])) }
}

/**
 * The noted card hands the three switches to EnvSoundSwitches and routes each write through
 * `envSoundPageSet`.
 */
@Composable
private fun envSoundNotedCard(repository: EnvSoundRepository, settings: State<EnvSoundSettings>, column: ColumnScope) {
    column.EnvSoundSwitches(settings) { envSoundPageSet(repository, it) }
}

// Card content of EnvSoundPage: three switches, each storing a changed copy of the current settings.
@Composable
private fun ColumnScope.EnvSoundSwitches(state: State<EnvSoundSettings>, set: (EnvSoundSettings) -> Unit) {
    val settings by state
    // Each switch copies the current settings and changes only its own field. For example, turning
    // off "记下环境" stores the same settings with just `tags = false`.
    SwitchRow(
        "记下环境",
        "雨、键盘声、宠物、流水、家电、脚步、闹钟、音乐、附近有车流",
        settings.tags,
        { set(settings.copy(tags = it)) },
    )
    Spacer(Modifier.height(16.dp))
    SwitchRow(
        "记下对话中的特别声音",
        "婴儿哭声、敲门、狗叫、警笛；只记录，不提醒",
        settings.specialSounds,
        { set(settings.copy(specialSounds = it)) },
    )
    Spacer(Modifier.height(16.dp))
    SwitchRow(
        "在卡片和回顾里显示",
        "关掉后照常记录，只是不显示",
        settings.showInSummaries,
        { set(settings.copy(showInSummaries = it)) },
    )
}

@Composable
private fun SwitchRow(title: String, description: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = RsType.body, color = c.text)
            Text(description, style = RsType.caption, color = c.textSecondary)
        }
        Spacer(Modifier.width(12.dp))
        // Animated custom toggle.
        val track by animateColorAsState(if (on) c.accent else c.separator, label = "track")
        // The knob travels 20 dp: the 50 dp track minus 2 dp of padding on each side leaves 46 dp,
        // and the 26 dp knob fills 26 of them. The 30 dp height minus padding likewise matches the
        // knob's 26 dp.
        val knob by animateDpAsState(
            if (on) 20.dp else 0.dp,
            animationSpec = spring(dampingRatio = 0.65f, stiffness = 1500f),
            label = "knob",
        )
        // The order of clip, background, click and padding makes the whole rounded track tappable,
        // with the padding inside the coloured area.
        Box(
            modifier = Modifier
                .size(width = 50.dp, height = 30.dp)
                .clip(CircleShape)
                .background(track)
                .springClick { onChange(!on) }
                .padding(2.dp),
        ) {
            Box(
                modifier = Modifier
                    .offset(x = knob)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
    }
}

// Pill-shaped selector; the selected option gets an animated card background.
@Composable
private fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // The selector holds no state. The caller passes the selected index and must update it from
    // `onSelect`.
    val c = Rs.colors
    Row(
        Modifier
            .clip(CircleShape)
            .background(c.separator.copy(alpha = if (c.isDark) 1f else 0.7f))
            .padding(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { i, label ->
            val active = i == selected
            // The inactive background is the card colour at zero alpha, so the animation fades the
            // same hue in and out rather than passing through another colour.
            val bg by animateColorAsState(if (active) c.card else c.card.copy(0f), label = "seg")
            // An index that matches no option, such as -1, leaves every segment inactive.
            Box(
                Modifier.clip(CircleShape).background(bg)
                    .springClick { onSelect(i) }.padding(horizontal = 16.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(label, style = RsType.subhead,
                    color = if (active) c.text else c.textSecondary)
            }
        }
    }
}

/**
 * The hour-cell sound map for one day — empty unless env sound is enabled and its
 * `showInSummaries` setting is on.
 */
@Composable
fun rememberHourSounds(date: LocalDate): Map<Int, HourSound> {
    // Not ready — no hour-color map. Checked before touching `AppGraph.envSound`.
    if (!AppGraph.isEnvSoundReady) return emptyMap()
    val envSound = AppGraph.envSound
    // Both flows are collected before the settings check, so the hourly data keeps being collected
    // while summaries are hidden.
    val settings by envSound.settings.collectAsState()
    val sounds by remember(date) { envSound.hourly(date) }.collectAsState(emptyList())
    if (settings.enabled && settings.showInSummaries) {
        // The map is rebuilt only when the list changes. If two entries share an hour,
        // `associateBy` keeps the later one.
        return remember(sounds) { sounds.associateBy { it.hour } }
    }
    return emptyMap()
}

/**
 * Coordinates are fractions of a square of side `side`, centred on `center`. For example, with
 * center (50, 50) and side 20, the top-left corner is (40, 40), and `at(0.5f, 0.08f)` is (50,
 * 41.6).
 */
fun DrawScope.drawEnvIcon(tag: EnvTag, color: Color, center: Offset, side: Float) {
    val x = center.x - side / 2
    val y = center.y - side / 2
    fun at(fx: Float, fy: Float) = Offset(x + fx * side, y + fy * side)
    fun sz(w: Float, h: Float) = Size(w * side, h * side)
    // The outline stroke is 11% of the side, with round caps and joins, so icons keep their
    // proportions at any size.
    val stroke = Stroke(width = side * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // The path moves to the first point and draws lines to the rest. It is left open unless the
    // caller closes it.
    fun path(vararg pts: Pair<Float, Float>) = Path().apply {
        pts.forEachIndexed { i, (fx, fy) ->
            val p = at(fx, fy)
            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
        }
    }
    // Dots are filled circles whose radius is also a fraction of the side.
    fun dot(fx: Float, fy: Float, r: Float) = drawCircle(color, r * side, at(fx, fy))
    when (tag) {
        EnvTag.Music -> {
            // note head with stem and flag
            drawOval(color, topLeft = at(0.14f, 0.62f), size = sz(0.36f, 0.28f))
            drawPath(path(0.47f to 0.74f, 0.47f to 0.10f, 0.80f to 0.30f), color, style = stroke)
        }
        EnvTag.Keyboard -> {
            // keyboard: frame, row of keys and space bar
            drawRoundRect(
                color, topLeft = at(0.04f, 0.22f), size = sz(0.92f, 0.56f),
                cornerRadius = CornerRadius(side * 0.12f), style = stroke,
            )
            // Four filled dots at the same height stand in for a row of keys.
            listOf(0.26f, 0.42f, 0.58f, 0.74f).forEach { fx -> dot(fx, 0.41f, r = 0.05f) }
            drawLine(color, at(0.30f, 0.60f), at(0.70f, 0.60f), strokeWidth = 0.11f * side, cap = StrokeCap.Round)
        }
        EnvTag.Rain -> {
            // umbrella: canopy, rim, shaft and handle
            drawArc(color, 180f, 180f, useCenter = false, topLeft = at(0.06f, 0.12f), size = sz(0.88f, 0.76f), style = stroke)
            drawLine(color, at(0.06f, 0.50f), at(0.94f, 0.50f), strokeWidth = 0.11f * side, cap = StrokeCap.Round)
            drawLine(color, at(0.50f, 0.50f), at(0.50f, 0.82f), strokeWidth = 0.11f * side, cap = StrokeCap.Round)
            // A start of 0° with a 180° sweep draws the lower half of a small oval, which forms
            // the hooked handle under the shaft.
            drawArc(color, 0f, 180f, useCenter = false, topLeft = at(0.32f, 0.72f), size = sz(0.18f, 0.20f), style = stroke)
        }
        EnvTag.Pet -> {
            // paw: pad and four toes
            drawOval(color, topLeft = at(0.27f, 0.50f), size = sz(0.46f, 0.38f))
            dot(0.20f, 0.40f, 0.10f); dot(0.40f, 0.22f, 0.10f)
            dot(0.60f, 0.22f, 0.10f); dot(0.80f, 0.40f, 0.10f)
        }
        EnvTag.Water -> {
            // drop outline
            val head = Path().apply {
                val top = at(0.50f, 0.08f)
                moveTo(top.x, top.y)
                cubicTo(at(0.62f, 0.26f).x, at(0.62f, 0.26f).y, at(0.80f, 0.44f).x, at(0.80f, 0.44f).y, at(0.80f, 0.62f).x, at(0.80f, 0.62f).y)
                cubicTo(at(0.80f, 0.80f).x, at(0.80f, 0.80f).y, at(0.66f, 0.92f).x, at(0.66f, 0.92f).y, at(0.50f, 0.92f).x, at(0.50f, 0.92f).y)
                cubicTo(at(0.34f, 0.92f).x, at(0.34f, 0.92f).y, at(0.20f, 0.80f).x, at(0.20f, 0.80f).y, at(0.20f, 0.62f).x, at(0.20f, 0.62f).y)
                cubicTo(at(0.20f, 0.44f).x, at(0.20f, 0.44f).y, at(0.38f, 0.26f).x, at(0.38f, 0.26f).y, top.x, top.y)
                close()
            }
            drawPath(head, color, style = stroke)
        }
        EnvTag.Appliance -> {
            // ring with centre dot on a stand
            val center = at(0.50f, 0.42f)
            drawCircle(color, radius = side * 0.30f, center = center, style = stroke)
            dot(0.50f, 0.42f, 0.07f)
            drawPath(path(0.50f to 0.72f, 0.50f to 0.90f), color, style = stroke)
            drawPath(path(0.28f to 0.90f, 0.72f to 0.90f), color, style = stroke)
        }
        EnvTag.Footsteps -> {
            // two footprints
            drawOval(color, topLeft = at(0.12f, 0.36f), size = sz(0.28f, 0.50f))
            drawOval(color, topLeft = at(0.60f, 0.10f), size = sz(0.28f, 0.50f))
        }
        EnvTag.AlarmClock -> {
            // clock face with hands
            val center = at(0.50f, 0.56f)
            drawCircle(color, radius = side * 0.32f, center = center, style = stroke)
            // One open path draws both hands: from above the centre down to the centre, then out
            // toward the lower right.
            drawPath(path(0.50f to 0.38f, 0.50f to 0.56f, 0.64f to 0.64f), color, style = stroke)
            // short strokes above the face
            drawPath(path(0.12f to 0.26f, 0.28f to 0.12f), color, style = stroke)
            drawPath(path(0.72f to 0.12f, 0.88f to 0.26f), color, style = stroke)
        }
        EnvTag.Traffic -> {
            // body, roof and two wheels
            drawRoundRect(
                color, topLeft = at(0.04f, 0.46f), size = sz(0.92f, 0.28f),
                cornerRadius = CornerRadius(side * 0.08f), style = stroke,
            )
            drawPath(path(0.22f to 0.46f, 0.34f to 0.24f, 0.66f to 0.24f, 0.78f to 0.46f), color, style = stroke)
            dot(0.28f, 0.78f, 0.10f); dot(0.72f, 0.78f, 0.10f)
        }
    }
}

/**
 * A chip-like pill button.
 * 一个胶囊形小按钮。
 */
@Composable
private fun Pill(text: String, primary: Boolean, onClick: () -> Unit) {
    // Primary pills use an accent fill with white text. The others use the soft accent fill with
    // accent text.
    val colors = Rs.colors
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (primary) colors.accent else colors.accentSoft)
            .springClick(onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (primary) Color.White else colors.accent,
        style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * A short status line for the environment sound filter, or null while it isn't ready.
 */
@Composable
fun envSoundSummary(): String? {
    if (!AppGraph.isEnvSoundReady) {
        return null
    }
    val settings = AppGraph.envSound.settings.collectAsState()
    val model = AppGraph.envSound.model.collectAsState()
    // The branches are checked in order: off, then downloading, then failed. NotDownloaded and
    // Ready both fall through to the skip-mode title, for example "跳过：" followed by the current
    // mode's title.
    return if (!settings.value.enabled) {
        "未开启"
    } else if (model.value is EnvModelState.Downloading) {
        "下载模型中"
    } else if (model.value is EnvModelState.Failed) {
        "模型下载失败"
    } else {
        "跳过：" + settings.value.skip.title
    }
}

/**
 * The environment sound settings page.
 */
@Composable
fun EnvSoundPage(repo: EnvSoundRepository, bottomPadding: Dp) {
    val colors = Rs.colors
    val settings = repo.settings.collectAsState()
    val model = repo.model.collectAsState()
    // Remembered so the 7-day stats flow is created once for the page rather than on every
    // recomposition.
    val statsFlow = remember { repo.stats(7) }
    // Starts as null, which the skip card treats as "no stats line yet".
    val stats = statsFlow.collectAsState(initial = null)
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp + bottomPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "只分析已经录下的人声片段，在转写前判断一次；录音方式不变，旧录音不补算。全部在手机上完成，不上传。",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = colors.textSecondary,
            style = RsType.subhead,
        )
        RsCard(padding = PaddingValues(20.dp, 18.dp)) {
            envSoundSwitchCard(repo, settings, model, colors, this)
        }
        // Reads `settings.value` here, so switching the feature on or off recomposes the page and
        // adds or removes the lower three cards.
        if (settings.value.enabled) {
            RsCard(padding = PaddingValues(20.dp, 18.dp)) {
                envSoundSkipCard(colors, repo, settings, stats, this)
            }
            RsCard(padding = PaddingValues(20.dp, 18.dp)) {
                envSoundMediaCard(colors, repo, settings, this)
            }
            RsCard(padding = PaddingValues(20.dp, 18.dp)) {
                envSoundNotedCard(repo, settings, this)
            }
        }
    }
}

// Toggles playback of a flagged segment: stops it if it is the one playing, otherwise plays it.
private fun flaggedSheetPlay(
    sound: SegmentSound,
    repository: EnvSoundRepository,
    state: MutableState<Long?>,
    players: Array<MediaPlayer?>,
    scope: RowScope,
) {
    // A different segment first stops whatever is playing, which keeps at most one player alive.
    // Tapping the segment that is already playing only stops it.
    if (flaggedSheetPlayingId(state) != sound.segmentId) {
        flaggedSheetStopPlay(players, state)
        // When no file comes back, nothing starts, and because of the stop above the playing id
        // stays null.
        val file = repository.audio(sound.segmentId)
        if (file != null) {
            val player = MediaPlayer()
            // The slot and the id are set only after `start` succeeds. Any exception in setup
            // releases the new player, leaving the slot empty and the id null.
            runCatching {
                player.setDataSource(file.path)
                // When playback ends on its own, the same stop routine clears the slot and the id,
                // so the pill returns to "试听".
                player.setOnCompletionListener { flaggedSheetStopPlay(players, state) }
                // `prepare()` is synchronous and blocks until the file is ready, on the thread
                // that runs the click handler.
                player.prepare()
                player.start()
                players[0] = player
                flaggedSheetSetPlayingId(state, sound.segmentId)
            }.onFailure { player.release() }
        }
    } else {
        flaggedSheetStopPlay(players, state)
    }
}

private fun flaggedSheetReport(
    scope: CoroutineScope,
    repository: EnvSoundRepository,
    sound: SegmentSound,
    context: Context,
) {
    // The scope comes from `rememberCoroutineScope` in FlaggedSheet, so the launched work is
    // cancelled if the sheet leaves composition first.
    scope.launch {
        restoreSegment(repository, sound, context)
    }
}

private fun flaggedSheetMarkWrong(repository: EnvSoundRepository, sound: SegmentSound, context: Context) {
    // The report is handed to the repository, and the confirmation toast shows right away, without
    // waiting for any result.
    repository.reportWrong(sound.segmentId)
    Toast.makeText(context, "已记下，这段按正常对话处理", Toast.LENGTH_SHORT).show()
}

private fun envSoundPageSet(repository: EnvSoundRepository, settings: EnvSoundSettings) {
    // Every settings change on these pages passes through here as a complete settings object built
    // with `copy`.
    repository.update(settings)
}
