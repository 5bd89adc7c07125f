/*
 * Draws an audio player for LinePlayer in two hosts: a floating popup pinned above the navigation
 * bar, and an in-page version, both rendering the same private Bar. Bar reads playback state from
 * LinePlayer (lines, timeline, elapsed time, segment order, speed, source) and sends taps back
 * through LinePlayer's methods. The floating bar starts collapsed as a progress strip and can
 * expand into a three-line transcript view with seek and skip controls, while the inline bar
 * starts expanded and offers no collapse. During a seek-bar drag, a local fraction replaces the
 * played position so the highlight and time text follow the finger until release. goBack turns the
 * play source into PlayerNav targets and then collapses the bar.
 */
package app.garvimex.ui.transcript

import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import app.garvimex.transcribe.TranscriptLine
import app.garvimex.ui.ShellNav
import app.garvimex.ui.settings.SettingsPage
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

/**
 * Cycle order for SpeedChip: each tap moves to the next entry and wraps from 2f back to 1f.
 */
private val SPEEDS = listOf(1f, 1.5f, 2f)

/**
 * Floating host: shows pending LinePlayer notices as toasts even when playback is inactive, then
 * draws Bar in a popup only while a player is active.
 */
@Composable
fun PlayerBar(bottomPadding: Dp) {
    val ctx = LocalContext.current
    // LaunchedEffect is keyed on the notice text, so each distinct notice is toasted once and
    // cleared to null after showing.
    LinePlayer.notice?.let { n ->
        LaunchedEffect(n) {
            Toast.makeText(ctx, n, Toast.LENGTH_SHORT).show()
            LinePlayer.notice = null
        }
    }
    // Returns before key(), so nothing is composed and the remembered Bar state is dropped while
    // inactive.
    if (!LinePlayer.active) return
    // Keying on the session recreates Bar for each new session, resetting its remembered expanded
    // flag and drag fraction.
    key(LinePlayer.session) {
        // 浮在导航栏之上:底部 inset + bottomPadding 再留 12dp。
        Popup(
            alignment = Alignment.BottomCenter,
            properties = PopupProperties(
                focusable = false,
                clippingEnabled = false,
            ),
        ) {
            // The navigation-bar inset is applied first, then the caller's bottomPadding plus
            // 12dp, so the bar clears both.
            Box(
                Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = bottomPadding + 12.dp),
            ) { Bar(inline = false) }
        }
    }
}

/** 嵌在页面内的播放器,复用同一个 Bar。 */
@Composable
fun InlinePlayer(modifier: Modifier = Modifier) {
    // Inline host: same active check and session key as PlayerBar, but with no popup or insets,
    // and Bar starts expanded.
    if (!LinePlayer.active) return
    key(LinePlayer.session) { Box(modifier) { Bar(inline = true) } }
}

/**
 * The shared bar body: a collapsed row with a progress strip, or an expanded panel with transcript
 * lines, seek bar and skip controls.
 */
@Composable
private fun Bar(inline: Boolean = false) {
    val c = Rs.colors
    // Inline starts true and has no collapse button, and its backLabel is null, so goBack (which
    // collapses) is never reached inline.
    val expanded = remember { mutableStateOf(inline) } // inline 恒展开
    // totalMs falls back to 1 when there is no timeline, so the fraction below never divides by
    // zero.
    val (allLines, totalMs) = LinePlayer.allLines to (LinePlayer.timeline?.total ?: 1L)
    var dragFrac by remember { mutableStateOf<Float?>(null) }
    // Drag value wins over playback; e.g. elapsed 30000 of total 120000 gives 0.25, clamped into
    // 0..1.
    val frac = dragFrac ?: (LinePlayer.elapsed.toFloat() / totalMs).coerceIn(0f, 1f)
    // 拖动时高亮(展开态歌词 + 进度文案)跟手,不拖还坐原地。
    val dragPos = dragFrac?.let { d -> LinePlayer.timeline?.locate((d * totalMs).toLong()) }
    // While dragging, picks the last line of the located segment whose startAt is at or before the
    // drag offset; with lines starting at 0, 4000 and 9000 and offset 6000, the 4000 line wins. If
    // none qualifies, it uses the segment's first line, and index 0 if the segment has no lines.
    val curIndex = if (dragPos != null) {
        val (dragSid, dragOffset) = dragPos
        allLines.indexOfLast { it.segmentId == dragSid && it.startAt <= dragOffset }.takeIf { it >= 0 }
            ?: allLines.indexOfFirst { it.segmentId == dragSid }.coerceAtLeast(0)
    } else allLines.indexOfFirst { it.id == LinePlayer.currentLineId }.coerceAtLeast(0)
    val segCount = LinePlayer.segmentOrder.size
    // While dragging, the segment label shows the dragged-to segment rather than the playing one,
    // falling back to 0 if it is not in segmentOrder.
    val shownSeg = if (dragPos != null) LinePlayer.segmentOrder.indexOf(dragPos.first).coerceAtLeast(0) else LinePlayer.segmentIndex
    val src = LinePlayer.source
    // Null for inline bars, which hides the expanded "back" link there.
    val backLabel = if (inline) null else when (src) {
        is PlaySource.Event -> "回到这件事 ›"
        is PlaySource.Transcript -> "回到原话 ›"
        is PlaySource.Import -> "回到这次导入 ›"
        null -> null
    }
    // 浅色用实底+软阴影,深色用渐变描边。
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(
                elevation = if (c.isDark) 0.dp else 22.dp,
                shape = RoundedCornerShape(24.dp),
                ambientColor = Color.Black.copy(alpha = 0.18f),
                spotColor = Color.Black.copy(alpha = 0.22f),
            )
            .clip(RoundedCornerShape(24.dp))
            .background(c.card)
            .border(
                1.dp,
                if (c.isDark) {
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.05f)),
                    )
                } else {
                    // 浅色:黑 4%→7% 的渐变描边。
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.04f), Color.Black.copy(alpha = 0.07f)),
                    )
                },
                RoundedCornerShape(24.dp),
            )
            .animateContentSize(),
    ) {
        // Collapsed layout; the 3dp strip's filled width is frac, so it tracks both playback and
        // drags.
        if (!expanded.value) {
            Box(Modifier.fillMaxWidth().height(3.dp).background(c.accentSoft)) {
                Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(c.accent))
            }
            Row(
                Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlayButton(40.dp)
                Spacer(Modifier.width(10.dp))
                // Tapping the title and time area expands the bar.
                Column(Modifier.weight(1f).springClick { expanded.value = true }) {
                    // Falls back to a fixed label when there are no lines.
                    Text(allLines.getOrNull(curIndex)?.text ?: "正在播放原声",
                        style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = c.text,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The segment prefix appears only when there is more than one segment.
                    val seg = if (segCount > 1) "第 ${shownSeg + 1}/$segCount 段 · " else ""
                    // Elapsed time is computed from frac, not from elapsed directly, so it follows
                    // a drag.
                    Text("$seg${formatTime((totalMs * frac).toLong())} / ${formatTime(totalMs)}",
                        style = RsType.caption, color = c.textTertiary, maxLines = 1)
                }
                SpeedChip()
                Spacer(Modifier.width(6.dp))
                // The next-segment button is hidden on the last segment and for single-segment
                // playback.
                if (segCount > 1 && LinePlayer.segmentIndex < LinePlayer.segmentOrder.lastIndex) {
                    IconCircle(c.accentSoft, { LinePlayer.skipSegment() }) { NextIcon(c.accent) }
                    Spacer(Modifier.width(6.dp))
                }
                IconCircle(c.background, { LinePlayer.stop() }) { CloseIcon(c.textTertiary) }
            }
        } else {
            Column(Modifier.padding(start = 16.dp, end = 12.dp, top = 8.dp, bottom = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 「第 N/M 段」+ 返回入口:有多段才显段号;inline 不显返回入口。
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // With one segment there is no numbering, only the fixed playing label.
                        val segLabel = if (segCount > 1) "第 ${shownSeg + 1}/$segCount 段录音" else "正在播放原声"
                        Text(segLabel, style = RsType.caption.copy(fontWeight = FontWeight.Medium), color = c.textTertiary,
                            maxLines = 1)
                        if (backLabel != null) {
                            Text(" · ", style = RsType.caption, color = c.textTertiary)
                            // Tapping navigates by source and then collapses the expanded bar.
                            Text(backLabel, Modifier.clip(CircleShape).springClick { goBack(allLines, curIndex, expanded) }
                                .padding(horizontal = 0.dp, vertical = 4.dp),
                                style = RsType.caption.copy(fontWeight = FontWeight.Medium), color = c.accent,
                                maxLines = 1)
                        }
                    }
                    // 倍速:点循环 1×→1.5×→2×(pill 显当前)。
                    SpeedChip()
                    Spacer(Modifier.width(6.dp))
                    // 非 inline 时可收起;inline 只留关闭。
                    if (!inline) {
                        // Collapse arrow, offered only by the floating bar.
                        IconCircle(c.background, { expanded.value = false }) { ChevronDownIcon(c.textTertiary) }
                        Spacer(Modifier.width(6.dp))
                    }
                    IconCircle(c.background, { LinePlayer.stop() }) { CloseIcon(c.textTertiary) }
                }
                // A fixed 92dp height keeps the panel from jumping as line text lengths change.
                Column(
                    Modifier.fillMaxWidth().height(92.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Window of three rows with the current line in the middle where possible;
                    // with 10 lines, cur 0 gives start 0, cur 5 gives 4, and cur 9 gives min(8, 7)
                    // = 7. With 2 lines, size - 3 is -1, so the later coerceAtLeast(0) makes start
                    // 0, and the third row is empty.
                    val start = (curIndex - 1).coerceAtMost(allLines.size - 3).coerceAtLeast(0)
                    repeat(3) { i ->
                        val ln = allLines.getOrNull(start + i)
                        // Only the current line gets two lines, semibold body style and the
                        // primary text color.
                        val center = start + i == curIndex
                        Text(ln?.text ?: "", maxLines = if (center) 2 else 1, overflow = TextOverflow.Ellipsis,
                            style = if (center) RsType.body.copy(fontWeight = FontWeight.SemiBold) else RsType.caption,
                            color = if (center) c.text else c.textTertiary,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp))
                    }
                }
                // 进度拖动(松手才真 seek)+ 两端时间 + 上下段(在 ±15s 同侧)+ 按钮。
                SeekBar(fraction = frac, onDrag = { dragFrac = it }, onDone = {
                    LinePlayer.seekFraction(it)
                    dragFrac = null
                })
                Row(verticalAlignment = Alignment.Top) {
                    // Left time follows frac and the right shows the total length.
                    Text(formatTime((frac * totalMs).toLong()), Modifier.weight(1f), style = RsType.caption, color = c.textTertiary)
                    Text(formatTime(totalMs), style = RsType.caption, color = c.textTertiary)
                }
                Box(Modifier.fillMaxWidth()) {
                    // 上/下段与 ±15s 同侧(左退右进);单段不显。
                    if (segCount > 1) {
                        // Previous is disabled on the first segment and next on the last; the
                        // pills still render, dimmed.
                        val canPrev = LinePlayer.segmentIndex > 0
                        SegmentPill("上一段", back = true, enabled = canPrev, modifier = Modifier.align(Alignment.CenterStart)) { LinePlayer.previousSegment() }
                        val canNext = LinePlayer.segmentIndex < LinePlayer.segmentOrder.lastIndex
                        SegmentPill("下一段", back = false, enabled = canNext, modifier = Modifier.align(Alignment.CenterEnd)) { LinePlayer.skipSegment() }
                    }
                    Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
                        // Jumps are in milliseconds, 15 seconds each way.
                        SkipCircle(back = true) { LinePlayer.skipBy(-15000) }
                        Spacer(Modifier.width(12.dp))
                        PlayButton(46.dp)
                        Spacer(Modifier.width(12.dp))
                        SkipCircle(back = false) { LinePlayer.skipBy(15000) }
                    }
                }
            }
        }
    }
}

/**
 * Pill for moving between segments; when disabled it uses muted colors and attaches no click
 * handler.
 */
@Composable
private fun SegmentPill(label: String, back: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Rs.colors
    val bg = if (enabled) c.accentSoft else c.background
    val fg = if (enabled) c.accent else c.textTertiary.copy(alpha = 0.6f)
    Row(
        modifier.height(30.dp).clip(CircleShape).background(bg)
            .then(if (enabled) Modifier.springClick(onClick) else Modifier)
            .padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (back) {
            // The back pill reuses the forward icon mirrored horizontally and places it before the
            // label; the forward pill puts it after.
            NextIcon(fg, Modifier.graphicsLayer { scaleX = -1f })
            Spacer(Modifier.width(4.dp))
        }
        Text(label, style = RsType.caption.copy(fontWeight = FontWeight.SemiBold), color = fg)
        if (!back) {
            Spacer(Modifier.width(4.dp))
            NextIcon(fg)
        }
    }
}

/**
 * Play/pause circle at the given size, bound to LinePlayer's playing flag and toggle.
 */
@Composable
private fun PlayButton(size: androidx.compose.ui.unit.Dp) {
    PlayCircle(size, LinePlayer.playing) { LinePlayer.toggle() }
}

/**
 * Shows the current speed and advances through SPEEDS on tap.
 */
@Composable
private fun SpeedChip() {
    val c = Rs.colors
    val speed = LinePlayer.speed
    // Any speed other than 1f or 1.5f is labeled 2×.
    val label = if (speed == 1f) "1×" else if (speed == 1.5f) "1.5×" else "2×"
    Text(
        label,
        style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
        color = c.accent,
        modifier = Modifier.height(32.dp).clip(CircleShape).background(c.accentSoft)
            .springClick { LinePlayer.changeSpeed(SPEEDS[(SPEEDS.indexOf(speed) + 1) % SPEEDS.size]) }
            .padding(horizontal = 11.dp).wrapContentHeight(Alignment.CenterVertically),
        textAlign = TextAlign.Center,
    )
}

/**
 * Minutes are uncapped and seconds zero-padded; 125000 ms gives 2:05, 3725000 ms gives 62:05.
 */
private fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60000, (ms / 1000) % 60)

/**
 * Maps the play source to a PlayerNav request; for transcripts it also opens the transcript
 * settings page.
 */
private fun goBack(lines: List<TranscriptLine>, curIndex: Int, expanded: androidx.compose.runtime.MutableState<Boolean>) {
    when (val src = LinePlayer.source) {
        is PlaySource.Event -> { PlayerNav.openEvent = src.event }
        is PlaySource.Transcript -> {
            // 跳到转录页,定位到当前句所在的片段。
            val focusId = lines.getOrNull(curIndex)?.segmentId ?: 0L
            PlayerNav.transcriptFocus = src.date to focusId
            ShellNav.openSettings(SettingsPage.Transcript)
        }
        is PlaySource.Import -> { PlayerNav.openImport = src.recordId }
        null -> Unit
    }
    // Collapses afterwards for every source, including null.
    expanded.value = false
}
