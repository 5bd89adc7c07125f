package app.garvimex.ui.envsound

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.ai.AiProviderRegistry
import app.garvimex.envsound.EnvSoundRepository
import app.garvimex.envsound.SegmentSound
import app.garvimex.envsound.SegmentVerdict
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
                val t = Instant.ofEpochMilli(s.startAt).atZone(ZoneId.systemDefault())
                Text(String.format("%02d:%02d", t.hour, t.minute), style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold), color = c.text)
                Spacer(Modifier.width(8.dp))
                // Duration is rounded down to whole seconds but never shows below 1, so 800 ms
                // shows 1 and 2500 ms shows 2.
                val secs = ((s.endAt - s.startAt) / 1000).coerceAtLeast(1)
                Text("${secs} 秒", style = RsType.caption, color = c.textTertiary)
                Spacer(Modifier.weight(1f))
                // Order matters: a restored segment shows as restored even if it was also reported
                // wrong, and both override the verdict.
                val verdictTag = when {
                    s.restored -> "已找回"
                    s.reportedWrong -> "已标记判断错了"
                    s.verdict == SegmentVerdict.Skipped -> "已跳过"
                    s.verdict == SegmentVerdict.Skippable -> "可跳过"
                    else -> "疑似影视"
                }
                val tagColor = when {
                    s.restored || s.reportedWrong -> c.good
                    else -> c.textSecondary
                }
                Text(verdictTag, style = RsType.caption.copy(fontWeight = FontWeight.Medium), color = tagColor)
            }

            // —— 这段为什么被判 ——
            val tagLine = s.tags.takeIf { it.isNotEmpty() }
                ?.joinToString("、") { it.title }
            // distinct() drops the tag line when it equals the reason, so the same text is not
            // shown twice.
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
                if (s.audioAvailable) {
                    val isPlaying = playingId.value == s.segmentId
                    Pill(if (isPlaying) "停止" else "试听", false) {
                        if (isPlaying) {
                            // players[0] is the one shared slot, so any segment already playing is
                            // stopped and released first; only one segment plays at a time.
                            players[0]?.run { runCatching { stop(); release() } }
                            players[0] = null
                            playingId.value = null
                        } else {
                            players[0]?.run { runCatching { stop(); release() } }
                            val p = MediaPlayer()
                            players[0] = p
                            // playingId is set before prepare so this pill switches to stop at
                            // once; the failure branch resets it.
                            playingId.value = s.segmentId
                            runCatching {
                                p.setDataSource(repository.fileFor(s.segmentId))
                                p.prepare()
                                p.setOnCompletionListener { pl ->
                                    runCatching { pl.release() }
                                    // Clear shared state only if this segment is still the current
                                    // one; a later segment may have taken the slot.
                                    if (playingId.value == s.segmentId) {
                                        playingId.value = null
                                        players[0] = null
                                    }
                                }
                                p.start()
                            }.onFailure {
                                // If the data source, prepare or start throws, release the player
                                // and clear the slot so the pill returns to its idle label.
                                runCatching { p.release() }
                                players[0] = null
                                playingId.value = null
                            }
                        }
                    }
                }
                // 已跳过或判为影视、且尚未找回的段落可以转写看全文
                if ((s.verdict == SegmentVerdict.Skipped || s.verdict == SegmentVerdict.Media) && !s.restored) {
                    Pill("转写这段", true) {
                        scope.launch {
                            // Uses the first usable endpoint with a non-blank key; with none, or a
                            // blank bearer, transcription is silently skipped.
                            val es = AiProviderRegistry.activeEndpoints(context)
                                .firstOrNull { it.isUsable && !it.key.isNullOrBlank() } ?: return@launch
                            val key = es.bearer
                            if (key.isNullOrBlank()) return@launch
                            repository.transcribe(s, es.baseUrl, key, es.model)
                        }
                    }
                }
                if (!s.reportedWrong && !s.restored) {
                    Pill("判断错了", false) {
                        // Unlike transcription, markWrong runs even without an endpoint and then
                        // gets empty strings for the url, key and model.
                        val ep2 = AiProviderRegistry.activeEndpoints(context).firstOrNull { it.isUsable && !it.key.isNullOrBlank() }
                        val key2 = ep2?.bearer.orEmpty()
                        val model2 = ep2?.model.orEmpty()
                        val url2 = ep2?.baseUrl.orEmpty()
                        repository.markWrong(s, url2, key2, model2)
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}
