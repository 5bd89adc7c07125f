/*
 * Shows what the voiceprint library holds for one person: first a section of voiceprint samples,
 * then a section of the lines attributed to that person. PersonSamples reads two repository flows
 * keyed by the person's id and passes each list down; null means not yet loaded, and both sections
 * then draw only their header. Both sections follow the same pattern: show the first FOLDED items
 * with an expand toggle, and require two taps to delete, with the pending tap dropped after three
 * seconds. Playback goes through the shared SamplePlayer, whose playingKey and progress drive each
 * PlayButton, and leaving the page stops it. Click handlers call the repository directly, with no
 * confirmation state kept beyond the pending key.
 */
package app.garvimex.ui.voiceprint

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick
import app.garvimex.voiceprint.PersonLine
import app.garvimex.voiceprint.SampleOrigin
import app.garvimex.voiceprint.SampleState
import app.garvimex.voiceprint.VoiceprintPerson
import app.garvimex.voiceprint.VoiceprintRepository
import app.garvimex.voiceprint.VoiceprintSample
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 默认收起时显示的条数。 */
private const val FOLDED = 5

/**
 * A single shared formatter used by stamp, producing text such as "3月5日 14:07" in the Chinese
 * locale.
 */
private val stampFormat = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)

/**
 * Returns null rather than an empty string, so callers building a meta line with listOfNotNull
 * simply drop an unknown time.
 */
private fun stamp(at: Long): String? {
  // 时间不大于 0 视为未知，不显示。
  if (at <= 0) return null
  return stampFormat.format(Date(at))
}

/**
 * Converts milliseconds to seconds with one decimal, for example 1500 gives "1.5 秒"; zero or
 * negative durations give null and are left out of the meta line.
 */
private fun secondsText(ms: Long): String? =
  if (ms <= 0) null else "%.1f 秒".format(ms / 1000f)

/**
 * 这个人在声纹库里的内容 —— 声纹样本，和他说的话。
 */
@Composable
fun PersonSamples(
  repo: VoiceprintRepository,
  person: VoiceprintPerson,
) {
  // remember keyed on person.id keeps the same flow across recompositions, so collection is not
  // restarted on every redraw, and it is rebuilt only when another person is shown. The initial
  // null lets the sections tell "still loading" from "empty".
  val samplesFlow = remember(person.id) { repo.samples(person.id) }
  val samples = samplesFlow.collectAsState(initial = null).value
  val linesFlow = remember(person.id) { repo.lines(person.id) }
  val lines = linesFlow.collectAsState(initial = null).value

  // 离开这页时停掉正在放的片段。
  DisposableEffect(Unit) { onDispose { SamplePlayer.stop() } }

  // Order matters for layout: the samples section always sits above the lines section.
  SampleSection(repo, person, samples)
  LineSection(repo, person, lines)
}

/**
 * Renders the samples list with its folding, two-tap delete and playback wiring; expanded,
 * confirmKey and the error message are local to this section.
 */
@Composable
private fun SampleSection(
  repo: VoiceprintRepository,
  person: VoiceprintPerson,
  samples: List<VoiceprintSample>?,
) {
  val c = Rs.colors
  val scope = rememberCoroutineScope()
  var expanded by remember { mutableStateOf(false) }
  // Holds the key of the one sample waiting for a second delete tap; tapping delete on another
  // sample moves the pending confirmation to it.
  var confirmKey by remember { mutableStateOf<String?>(null) }
  // Kept as a MutableState object, not only a delegate, so it can be handed to playSample, which
  // may write a message into it; error reads the same state.
  val errorState = remember { mutableStateOf<String?>(null) }
  var error by errorState

  // 删除要点两下确认。三秒内没点第二下就收回。
  LaunchedEffect(confirmKey) {
    // The effect restarts whenever confirmKey changes, cancelling the previous delay, so each
    // newly pending key gets a full three seconds; a null key does nothing.
    if (confirmKey != null) {
      delay(3_000)
      confirmKey = null
    }
  }

  // Passing samples?.size gives null while loading, and SectionHeader hides the count badge for
  // null or zero.
  SectionHeader("声纹样本", count = samples?.size)
  when {
    samples == null -> Unit
    // The hint wording depends on whether person.id is 0L; both tell the user how to add a first
    // sample.
    samples.isEmpty() ->
      Hint(
        if (person.id == 0L) {
          "还没有样本。朗读上面的短文，或在原话里指定是你说的。"
        } else {
          "还没有样本。录入一段声音，或在下面的原话里点“加入声纹”。"
        }
      )
    else -> {
      // Example: with 8 samples and the list folded, the first 5 are shown and MoreToggle reads
      // "显示全部 8 条".
      val shown = if (expanded) samples else samples.take(FOLDED)
      Column(
        modifier = Modifier.animateContentSize(spring(stiffness = 400f)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        for (s in shown) {
          // Keying on the sample key ties each row's remembered animation state to that sample, so
          // deleting or reordering does not move a pulse or colour onto a neighbouring row.
          key(s.key) {
            // onPlay stops playback if this sample is the one playing; otherwise it starts
            // playSample in the section's coroutine scope, which ends when the section leaves
            // composition.
            SampleRow(
              sample = s,
              person = person,
              confirming = confirmKey == s.key,
              onPlay = {
                if (SamplePlayer.playingKey == s.key) SamplePlayer.stop()
                else scope.launch { playSample(repo, s, errorState) }
              },
              onDelete = {
                if (confirmKey != s.key) {
                  confirmKey = s.key
                } else {
                  // Stops playback first when the sample being deleted is the one playing.
                  if (SamplePlayer.playingKey == s.key) SamplePlayer.stop()
                  repo.deleteSample(s.key)
                  confirmKey = null
                }
              },
            )
          }
        }
        if (samples.size > FOLDED) {
          MoreToggle(expanded, samples.size) { expanded = !expanded }
        }
      }
    }
  }
  // Any message written into errorState by playSample is shown under the list in the critical
  // colour.
  error?.let {
    Text(
      it,
      color = c.critical,
      style = RsType.caption,
    )
  }
}

/**
 * Lays out one sample: play button, description with state tag and meta line, optional note, and
 * the delete pill whose label and colour follow `confirming`.
 */
@Composable
private fun SampleRow(
  sample: VoiceprintSample,
  person: VoiceprintPerson,
  confirming: Boolean,
  onPlay: () -> Unit,
  onDelete: () -> Unit,
) {
  val c = Rs.colors
  // 按来源决定显示的文字。
  val text =
    when (sample.origin) {
      // Line and Auto samples show their quoted text when present and fall back to a fixed label
      // otherwise; Recorded samples always show the fixed label.
      SampleOrigin.Line -> sample.text?.let { "“$it”" } ?: "原话已删除"
      SampleOrigin.Recorded -> "录入的声音"
      SampleOrigin.Auto -> sample.text?.let { "“$it”" } ?: "自动学到的声音"
    }
  // 状态标签。
  val note =
    when (sample.state) {
      // Active samples are tagged only when they came from Auto; Pending and Failed samples are
      // always tagged.
      SampleState.Active -> if (sample.origin == SampleOrigin.Auto) "自动学习" else null
      SampleState.Pending -> "处理中"
      SampleState.Failed -> "未生效"
    }
  // Example: a known time and 1500 ms give "3月5日 14:07 · 1.5 秒"; if both are unknown the meta text
  // is empty.
  val meta = listOfNotNull(stamp(sample.at), secondsText(sample.millis)).joinToString(" · ")

  Row(
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.background).padding(start = 10.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    PlayButton(sample, personColor(person), onPlay)
    Spacer(Modifier.width(12.dp))
    // weight(1f) lets the text column take the remaining width, which keeps the delete pill pinned
    // to the end of the row.
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text,
        color = if (sample.state == SampleState.Failed) c.textSecondary else c.text,
        style = RsType.body,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(3.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        if (note != null) {
          // Failed samples use the warning colour for the tag, matching their dimmed main text.
          Tag(note, if (sample.state == SampleState.Failed) c.warning else c.textSecondary)
          Spacer(Modifier.width(6.dp))
        }
        Text(meta, color = c.textTertiary, style = RsType.caption)
      }
      // 样本附带的备注。
      sample.note?.let { Text(it, color = c.textTertiary, style = RsType.caption, modifier = Modifier.padding(top = 2.dp)) }
    }
    Spacer(Modifier.width(8.dp))
    // 删除要点两下确认。
    ConfirmPill(if (confirming) "确定删除" else "删除", confirming, onDelete)
  }
}

/** 播放按钮，外圈的环形显示播放进度。 */
@Composable
private fun PlayButton(sample: VoiceprintSample, tint: Color, onClick: () -> Unit) {
  val c = Rs.colors
  // A sample shows as playing only when its key equals SamplePlayer.playingKey, so at most one
  // button in the list is in the playing style.
  val playing = SamplePlayer.playingKey == sample.key
  // An 80 ms linear tween smooths the steps between progress updates; when not playing the target
  // is 0, so the ring winds back down.
  val progress by
    animateFloatAsState(
      if (playing) SamplePlayer.progress else 0f,
      tween(80, easing = LinearEasing),
      label = "progress",
    )
  // While playing, the button pulses between scale 1 and 1.08, reversing every 520 ms; otherwise
  // it stays at 1.
  val pulse =
    if (playing) {
      rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(520, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "scale",
      ).value
    } else {
      1f
    }
  val bg by
    animateColorAsState(
      if (playing) tint else tint.copy(alpha = 0.14f),
      label = "bg",
    )

  Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
    // Samples that are not playable get a plain dash with no click handler, so onPlay can never
    // fire for them.
    if (!sample.playable) {
      Box(modifier = Modifier.size(34.dp).clip(CircleShape).background(c.separator.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Text("—", color = c.textTertiary, style = RsType.subhead)
      }
    } else {
      Canvas(modifier = Modifier.size(40.dp)) {
        if (playing) {
          // The arc starts at the top (-90°) and sweeps clockwise; progress 0.25 gives a 90°
          // quarter ring.
          drawArc(
            tint,
            startAngle = -90f,
            sweepAngle = progress * 360f,
            useCenter = false,
            style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
          )
        }
      }
      Box(
        modifier =
          Modifier
            .size(32.dp)
            .scale(pulse)
            .clip(CircleShape)
            .background(bg)
            .springClick(onClick),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          if (playing) "■" else "▶",
          color = if (playing) Color.White else tint,
          style = RsType.caption.copy(fontWeight = FontWeight.Bold),
        )
      }
    }
  }
}

/**
 * Renders the lines attributed to this person, each with "add to voiceprint" and a two-tap
 * "remove"; confirmLine follows the same three-second pattern as the samples, keyed by lineId.
 */
@Composable
private fun LineSection(
  repo: VoiceprintRepository,
  person: VoiceprintPerson,
  lines: List<PersonLine>?,
) {
  val c = Rs.colors
  var expanded by remember { mutableStateOf(false) }
  var confirmLine by remember { mutableStateOf<Long?>(null) }

  LaunchedEffect(confirmLine) {
    if (confirmLine != null) {
      delay(3_000)
      confirmLine = null
    }
  }

  val count = lines?.size ?: 0
  // 满 100 条时计数后面加“+”。
  val more = count >= 100
  val header = if (person.id == 0L) "我说的话" else "${person.name}说的话"
  // The badge count comes from lines?.size, so it stays hidden while loading, as in the samples
  // section.
  SectionHeader(header, lines?.size, more)
  when {
    lines == null -> Unit
    lines.isEmpty() -> Hint("还没有。在原话里长按一句，选“这是谁”就会出现在这里。")
    else -> {
      val shown = if (expanded) lines else lines.take(FOLDED)
      Column(
        modifier = Modifier.animateContentSize(spring(stiffness = 400f)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        for (line in shown) {
          key(line.lineId) {
            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.background).padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
              Text("“${line.text}”", color = c.text, style = RsType.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
              Spacer(Modifier.height(6.dp))
              Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                  listOfNotNull(stamp(line.startAt), if (line.manual) "手动指定" else "自动认出").joinToString(" · "),
                  modifier = Modifier.weight(1f),
                  color = c.textTertiary,
                  style = RsType.caption,
                )
                // 加入声纹后换成“已在声纹”标签。
                AnimatedContent(
                  targetState = line.inVoiceprint,
                  transitionSpec = { (fadeIn() + scaleIn(initialScale = 0.85f)) togetherWith fadeOut() },
                  label = "in",
                ) { added ->
                  if (added) {
                    Tag("已在声纹", c.good)
                  } else {
                    ConfirmPill("加入声纹", false) {
                      // Assigns the line to this person; the pill becomes the "已在声纹" tag once a
                      // later list reports inVoiceprint as true.
                      repo.assignPerson(line.lineId, person.id)
                    }
                  }
                }
                Spacer(Modifier.width(6.dp))
                // 移除只清掉这句话的身份，要点两下确认。
                ConfirmPill(if (confirmLine == line.lineId) "确定移除" else "移除", confirmLine == line.lineId) {
                  if (confirmLine != line.lineId) {
                    confirmLine = line.lineId
                  } else {
                    // A second tap on the same line calls clearIdentity and clears the pending
                    // state; a first tap only marks the line as pending.
                    repo.clearIdentity(line.lineId)
                    confirmLine = null
                  }
                }
              }
            }
          }
        }
        if (lines.size > FOLDED) {
          // `more` is passed as `recent`, so at 100 or more lines the toggle says "最近" rather than
          // "全部".
          MoreToggle(expanded, lines.size, more) { expanded = !expanded }
        }
      }
    }
  }
  // The removal hint appears only when at least one line is listed.
  if (lines != null && lines.isNotEmpty()) {
    Hint("移除后这句改回未知，录音和文字都保留。")
  }
}

/**
 * Draws a section title and, when count is above zero, a pill badge with the count and an optional
 * "+".
 */
@Composable
private fun SectionHeader(
  title: String,
  count: Int?,
  more: Boolean = false,
) {
  val c = Rs.colors
  Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(title, color = c.text, style = RsType.headline)
    if (count != null && count > 0) {
      Spacer(Modifier.width(8.dp))
      // more 时在数字后面加“+”。
      Text(
        "$count${if (more) "+" else ""}",
        modifier =
          Modifier
            .clip(CircleShape)
            .background(c.accentSoft)
            .padding(horizontal = 8.dp, vertical = 1.dp),
        color = c.accent,
        style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
      )
    }
  }
}

@Composable
private fun Hint(text: String) {
  Text(text, color = Rs.colors.textTertiary, style = RsType.caption)
}

@Composable
private fun Tag(text: String, color: Color) {
  Text(
    text,
    modifier = Modifier.clip(CircleShape).background(color.copy(alpha = 0.12f)).padding(horizontal = 7.dp, vertical = 1.dp),
    color = color,
    style = RsType.caption,
  )
}

/**
 * A tappable pill; when danger is true it crossfades to the critical background with white text,
 * which signals the pending second tap.
 */
@Composable
private fun ConfirmPill(
  text: String,
  danger: Boolean,
  onClick: () -> Unit,
) {
  val c = Rs.colors
  val bg by
    animateColorAsState(
      if (danger) c.critical else c.card,
      label = "pill",
    )
  val fg by
    animateColorAsState(
      if (danger) Color.White else c.textSecondary,
      label = "pillText",
    )
  Text(
    text,
    modifier = Modifier.springClick(onClick).clip(CircleShape).background(bg).padding(horizontal = 11.dp, vertical = 5.dp),
    color = fg,
    style = RsType.caption.copy(fontWeight = FontWeight.Medium),
  )
}

/**
 * Builds the expand/collapse label; for example, folded with total 12 and recent false it reads
 * "显示全部 12 条", and when expanded it reads "收起".
 */
@Composable
private fun MoreToggle(
  expanded: Boolean,
  total: Int,
  recent: Boolean = false,
  onClick: () -> Unit,
) {
  val c = Rs.colors
  val text =
    if (expanded) {
      "收起"
    } else {
      val prefix = if (recent) "显示最近 " else "显示全部 "
      prefix + total + " 条"
    }
  Text(
    text,
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).springClick(onClick).padding(vertical = 8.dp),
    color = c.accent,
    style = RsType.subhead,
    textAlign = TextAlign.Center,
  )
}
