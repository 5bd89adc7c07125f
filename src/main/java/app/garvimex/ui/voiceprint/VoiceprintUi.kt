/*
 * Builds the Compose UI for voiceprint settings. VoiceprintCard collects the repository's state
 * and people flows, then lays out the people list, the add and detail dialogs, the segmentation
 * settings, the sample-audio storage card and, once the state is ready, the recompute card. Dialog
 * visibility and selection are remembered locally: a tap sets showAdd or selectedId, and the
 * dialog's dismiss callback resets it. RecomputeCard watches a WorkManager unique work chain and
 * enqueues a pass over a chosen day window, while SampleAudioCard asks for a second tap before it
 * clears stored audio. The helpers at the end format sizes, durations, status lines and per-person
 * colours for PersonRow and Avatar.
 */
package app.garvimex.ui.voiceprint

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.springClick
import app.garvimex.voiceprint.VoiceprintPerson
import app.garvimex.voiceprint.VoiceprintRecomputeWork
import app.garvimex.voiceprint.VoiceprintRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reading a static composition local is not tracked per reader, so providing a different
 * repository recomposes the whole provided subtree, and the null default means every consumer has
 * to handle having no repository.
 */
val LocalVoiceprint: ProvidableCompositionLocal<VoiceprintRepository?> = staticCompositionLocalOf { null }

@Composable
fun VoiceprintCard(repo: VoiceprintRepository) {
    val c = Rs.colors
    val state by repo.state.collectAsState()
    val people by repo.people.collectAsState()
    // Only the id is kept, so the dialog's person is looked up again from the latest people list
    // on every recomposition; if that person leaves the list, the dialog stops showing even though
    // selectedId stays set.
    var selectedId by remember { mutableStateOf<Long?>(null) }
    var showAdd by remember { mutableStateOf(false) }

    if (showAdd) AddPersonDialog(repo) { showAdd = false }
    people.firstOrNull { it.id == selectedId }?.let { person ->
        key(person.id) {
            PersonDialog(repo, person) { selectedId = null }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "人物 · ${people.size}",
                modifier = Modifier.weight(1f),
                style = RsType.section,
                color = c.textSecondary,
            )
            Pill(text = "添加人物", filled = false, onClick = { showAdd = true })
        }

        RsCard(padding = PaddingValues(vertical = 4.dp)) {
            people.forEachIndexed { i, person ->
                PersonRow(person, onOpen = { selectedId = person.id })
                // Every row except the last gets a divider, so three people give dividers after
                // indices 0 and 1.
                if (i != people.lastIndex) {
                    Box(
                        Modifier
                            .padding(start = 68.dp)
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(c.separator),
                    )
                }
            }
        }

        Text(
            text = "在原话里长按一句，选“这是谁”，就能指定人物并学习声音。",
            style = RsType.caption,
            color = c.textTertiary,
            modifier = Modifier.padding(horizontal = 4.dp),
        )

        Spacer(Modifier.height(10.dp))
        SpeakerSegmentationSettings()

        SampleAudioCard(repo)

        if (state.ready) RecomputeCard()

        state.lastError?.let { error ->
            Text(
                error,
                style = RsType.caption,
                color = c.critical,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        if (state.pendingSegments > 0) {
            Text(
                "还有 ${state.pendingSegments} 段等着匹配声音",
                style = RsType.caption,
                color = c.textTertiary,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

@Composable
private fun RecomputeCard() {
    val c = Rs.colors
    val ctx = LocalContext.current
    // remember has no key here, so the flow is created once while this card stays in composition,
    // using the ctx from the first composition.
    val flow = remember {
        WorkManager.getInstance(ctx).getWorkInfosForUniqueWorkFlow("voiceprint-recompute-v2")
    }
    val infos by flow.collectAsState(emptyList())
    // The last WorkInfo in the unique chain is treated as the current pass, and a null value means
    // no pass has been enqueued yet.
    val last = infos.lastOrNull()
    // ENQUEUED also counts as running, so the in-progress label appears before the worker starts;
    // BLOCKED and CANCELLED count as not running.
    val running = last?.state == WorkInfo.State.RUNNING ||
        last?.state == WorkInfo.State.ENQUEUED
    // This index points into both the options list and listOf(1, 7, 30) in onClick; with the
    // default of 1, a tap enqueues a 7-day window, so both lists must keep the same order and
    // length.
    var selected by remember { mutableStateOf(1) }

    RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "重新认一遍",
                modifier = Modifier.weight(1f),
                style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                color = c.text,
            )
            Segments(
                options = listOf("今天", "7 天", "30 天"),
                selected = selected,
                onSelect = { selected = it },
            )
        }
        Text(
            "识别方法升级了。用新方法把这段时间里录音还在的话重新判断一遍是谁说的；你亲手标过的不会变。",
            style = RsType.caption,
            color = c.textTertiary,
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
        )
        // Disabled while a pass is queued or running.
        ActionButton(
            text = if (running) "正在重新判断…" else "开始",
            kind = ActionKind.Secondary,
            enabled = !running,
            onClick = { VoiceprintRecomputeWork.enqueue(ctx, listOf(1, 7, 30)[selected]) },
        )
        // Only SUCCEEDED and FAILED show a footnote; running, enqueued, cancelled and no work show
        // nothing.
        when (last?.state) {
            WorkInfo.State.SUCCEEDED -> Text("上次已完成", style = RsType.caption, color = c.textTertiary, modifier = Modifier.padding(top = 8.dp))
            WorkInfo.State.FAILED -> Text("上次没做完，可以再试一次", style = RsType.caption, color = c.critical, modifier = Modifier.padding(top = 8.dp))
            else -> {}
        }
    }
}

@Composable
private fun SampleAudioCard(repository: VoiceprintRepository) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    val bytes by repository.sampleAudioBytes.collectAsState()
    var confirm by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The displayed size moves toward the new byte count over 600 ms, but once bytes reaches 0 the
    // text switches straight to the empty label, so the animation is only visible while the count
    // stays positive.
    val shown by animateFloatAsState(
        targetValue = bytes.toFloat(),
        animationSpec = tween(600),
        label = "bytes",
    )
    // A pending confirmation expires after three seconds.
    LaunchedEffect(confirm) {
        // The effect restarts each time confirm changes, so when the second tap sets confirm to
        // false, the pending delay is cancelled instead of firing later.
        if (confirm) { delay(3_000); confirm = false }
    }

    RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("样本声音", color = c.text, style = RsType.body)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        if (bytes > 0) "已占用 ${sizeText(shown.toLong())}" else "暂无",
                        color = c.textSecondary,
                        style = RsType.caption,
                    )
                }
                // The pill is hidden whenever bytes is 0, including after a clear drops the count
                // to 0, while the result message below stays visible.
                if (bytes > 0) {
                    Pill(
                        text = when {
                            clearing -> "清除中…"
                            confirm -> "确定清除"
                            else -> "清除"
                        },
                        filled = confirm,
                        onClick = {
                            if (clearing) return@Pill
                            if (!confirm) {
                                confirm = true
                                // The first tap hides the previous result so it is not mistaken
                                // for the outcome of the new request.
                                result = null
                            } else {
                                confirm = false
                                clearing = true
                                scope.launch {
                                    try {
                                        // getOrThrow turns a failed Result into an exception that
                                        // the catch below turns into a message; on success the
                                        // returned Long is formatted as a size.
                                        val r = repository.clearSampleAudio().getOrThrow()
                                        result = sizeText(r) + " 已清除" to false
                                    } catch (e: Exception) {
                                        // The Boolean in the pair marks an error, which colours
                                        // the message with critical instead of good.
                                        result = (e.message ?: "清除失败") to true
                                    } finally {
                                        // Runs on both success and failure, so the pill always
                                        // leaves its clearing label.
                                        clearing = false
                                    }
                                }
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "用来在人物详情里回放样本。清除后仍能照常认人，已有样本不能再回放。",
                color = c.textTertiary,
                style = RsType.caption,
            )
            result?.let { (text, isError) ->
                Text(
                    text,
                    style = RsType.caption,
                    color = if (isError) c.critical else c.good,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
    }
}

/**
 * Below 1 MiB this shows whole kilobytes, rounded down but at least 1, so 0 and 500 both give 1 KB
 * and 1536 gives 1 KB; 1572864 gives 1.5 MB. The MB text is formatted with the default locale, so
 * the decimal separator can differ.
 */
fun sizeText(bytes: Long): String =
    if (bytes < 1024 * 1024) "${(bytes / 1024).coerceAtLeast(1)} KB"
    else "%.1f MB".format(bytes / 1024f / 1024f)

@Composable
internal fun PersonRow(person: VoiceprintPerson, onOpen: () -> Unit) {
    val c = Rs.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .springClick(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At 40.dp, Avatar uses the headline style, because only sizes above 48.dp use title.
        Avatar(person, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                person.name,
                style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                color = c.text,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                personStatus(person),
                style = RsType.caption,
                color = if (person.ready) c.textSecondary else c.textTertiary,
            )
        }
        Text("›", style = RsType.title, color = c.textTertiary)
    }
}

@Composable
fun Avatar(person: VoiceprintPerson, size: Dp) {
    val color = personColor(person)
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first character of the name, so an empty name leaves the circle blank; exactly
        // 48.dp still counts as small.
        Text(
            person.name.take(1),
            style = if (size > 48.dp) RsType.title else RsType.headline,
            color = color,
        )
    }
}

/** Deterministic palette colour per person id; id 0 uses the accent. */
@Composable
fun personColor(person: VoiceprintPerson): Color {
    val c = Rs.colors
    if (person.id == 0L) return c.accent
    // Both themes have five colours in the same slot order, so a person keeps the same slot when
    // the theme switches.
    val palette = if (c.isDark) listOf(
        Color(0xFF6CC3BB), Color(0xFFA897D8), Color(0xFFE48FA8), Color(0xFF8DB8E8), Color(0xFFD9B86A),
    ) else listOf(
        Color(0xFF2E9C93), Color(0xFF7E68C2), Color(0xFFCC5E82), Color(0xFF4F86C6), Color(0xFFB08A2E),
    )
    // The slot is id modulo 5, so id 7 gets index 2 and id 5 wraps to index 0.
    return palette[(person.id % palette.size).toInt()]
}

/**
 * ready is checked first, so a ready person shows the sample count and duration; a person with
 * samples who is not ready shows the learning line.
 */
fun personStatus(p: VoiceprintPerson): String = when {
    p.ready -> "已能认出 · ${p.samples} 段 · ${minutes(p.seconds)}"
    p.samples > 0 -> "学习中 · ${p.samples} 段，还需多一些声音"
    else -> "还没有声音"
}

/**
 * Minutes are rounded down, so 125 seconds shows 2 minutes, and anything under 60 seconds is shown
 * in seconds.
 */
fun minutes(seconds: Int): String = if (seconds < 60) "$seconds 秒" else "${seconds / 60} 分钟"
