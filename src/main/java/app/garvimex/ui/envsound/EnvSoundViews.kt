package app.garvimex.ui.envsound

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.digest.MemoryEvent
import app.garvimex.envsound.EventSounds
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Tags first, then one "有…" entry per special sound; null when there is nothing to show
private fun EventSounds.line(): String? {
    val parts = buildList {
        if (tags.isNotEmpty()) add(tags.joinToString("、") { it.title })
        sounds.forEach { add("有${it.title}") }
    }
    // For tags A, B and one sound X, the result is "A、B · 有X". Media is never included.
    return if (parts.isEmpty()) null else parts.joinToString(" · ")
}

private fun eventDate(e: MemoryEvent): LocalDate =
    Instant.ofEpochMilli(e.startAt).atZone(ZoneId.systemDefault()).toLocalDate()

// 事件“环境”摘要：次要的一行灰字，标签优先、再列出“有某声音”；空即不显示
@Composable
fun EventEnvLine(event: MemoryEvent, modifier: Modifier = Modifier) {
    // The readiness check comes before AppGraph.envSound is read. Returning early emits no UI.
    if (!AppGraph.isEnvSoundReady) return
    val es = AppGraph.envSound
    val settings by es.settings.collectAsState()
    if (!settings.enabled || !settings.showInSummaries) return
    // The date uses the device's current zone, so an event near midnight is looked up in that
    // local day's cache.
    val day = eventDate(event)
    val byEvent by EnvCache.eventSounds(es, day).collectAsState()
    // Events with no entry for that day render nothing.
    val sounds = byEvent[event.id] ?: return
    val line = sounds.line() ?: return
    // Limited to one line, so a long tag and sound list is cut off.
    Text(line, modifier, color = Rs.colors.textTertiary, maxLines = 1, style = RsType.caption)
}

// 事件详情“环境”一段：标签 + “有某声音”小胶囊。空即不显示
@Composable
fun EventEnvDetail(event: MemoryEvent, modifier: Modifier = Modifier) {
    if (!AppGraph.isEnvSoundReady) return
    val es = AppGraph.envSound
    val settings by es.settings.collectAsState()
    if (!settings.enabled || !settings.showInSummaries) return
    val day = eventDate(event)
    val byEvent by EnvCache.eventSounds(es, day).collectAsState()
    val map = byEvent[event.id] ?: return
    // Unlike the summary line, this view also appears when only the media flag is set, so a
    // media-only event shows here but has no summary line.
    if (map.tags.isEmpty() && map.sounds.isEmpty() && !map.media) return
    val c = Rs.colors
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("环境", color = c.textTertiary, style = RsType.caption.copy(fontWeight = FontWeight.Medium))
        Spacer(Modifier.height(6.dp))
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
