/*
 * Shows an editable hotword list backed by HotwordSettings. Typed text goes through add(), which
 * splits, checks and merges it with the current list before saving it with setWords. Both words
 * and automatic are collected as state, so the chip rows redraw whenever settings publish a new
 * list. Each chip's × also writes back a list without that word. Automatic words are shown
 * read-only, and the input text and error message live only in remembered local state.
 */
package app.garvimex.ui.transcript

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import app.garvimex.transcribe.HotwordSettings
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.springClick

/**
 * Hotword management card: the user-curated word list, plus the words
 * taken automatically from voiceprint speakers.
 */
@Composable
fun HotwordCard(settings: HotwordSettings) {
    val c = Rs.colors
    // collectAsState recomposes the card on each emission, so the chips and add() both read the
    // latest saved list rather than a copy.
    val words by settings.words.collectAsState()
    val automatic by settings.automatic.collectAsState()
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    fun add() {
        // Splits on runs of ASCII commas, full-width commas, enumeration commas or whitespace, and
        // drops empty pieces from leading or trailing separators. For example, "a，b  c," gives [a,
        // b, c].
        val parts = input.split(Regex("[，,、\\s]+")).map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return
        // Length is checked per part before merging, so one overlong part rejects the whole input
        // and nothing is saved.
        if (parts.any { it.length > 20 }) {
            error = "每个词最多 20 个字"; return
        }
        // Existing words stay first and new ones are appended. distinct drops repeats both within
        // the input and against the saved list, so words [a, b] plus input "b c c" gives [a, b,
        // c].
        val merged = (words + parts).distinct()
        // The cap counts the merged list after deduplication, so re-entering words that are
        // already saved never trips it.
        if (merged.size > 200) {
            error = "最多 200 个词"; return
        }
        settings.setWords(merged)
        // Input is cleared only after a successful save, so rejected text stays in the field for
        // correction.
        input = ""; error = null
    }

    RsCard(padding = PaddingValues(horizontal = 20.dp, vertical = 18.dp)) {
        Text("热词", style = RsType.body, color = c.text)
        Text("你的称呼、常听到的人名、公司名和专有名词。转写和整理时会优先认成这些词。",
            style = RsType.caption, color = c.textSecondary)
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = input,
                onValueChange = { input = it.take(200); error = null },
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.background)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                textStyle = RsType.body.copy(color = c.text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { add() }),
                singleLine = true,
                cursorBrush = SolidColor(c.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The hint sits in the same Box as the inner field and shows only while
                        // nothing is typed.
                        if (input.isEmpty()) {
                            Text("输入词语，多个用逗号隔开", style = RsType.body, color = c.textTertiary)
                        }
                        inner()
                    }
                },
            )
            Spacer(Modifier.width(10.dp))
            // filled only changes the pill's look, and onClick always calls add(). Blank input
            // yields no parts, so add() returns without changing anything.
            Pill(text = "添加", filled = input.isNotBlank(), onClick = { add() })
        }
        // Only the latest validation message is shown, and it stays until the next edit or
        // successful add.
        error?.let {
            Text(it, style = RsType.caption, color = c.critical,
                modifier = Modifier.padding(top = 6.dp))
        }
        if (words.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (w in words) {
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(c.accentSoft)
                            .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(w, style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = c.accent)
                        Text(
                            "×",
                            color = c.accent.copy(alpha = 0.7f),
                            style = RsType.subhead,
                            modifier = Modifier
                                .clip(CircleShape)
                                .springClick { settings.setWords(words - w) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
        if (automatic.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("自动带上（来自声纹人物）", style = RsType.caption, color = c.textTertiary)
            Spacer(Modifier.height(6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Automatic words have no remove control, and add() deduplicates only against
                // words, so an automatic word can still be added to the manual list as well.
                for (a in automatic) {
                    Text(
                        a,
                        style = RsType.subhead,
                        color = c.textSecondary,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(c.background)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("豆包云端转写、手机本地转写和整理都会用到热词。",
            style = RsType.caption, color = c.textTertiary)
    }
}
