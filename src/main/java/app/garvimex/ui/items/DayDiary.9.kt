package app.garvimex.ui.items

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import java.time.LocalDate

// Card body for a day without a written review: explanation, a generate pill and the review note.
@Composable
private fun makeReviewContent(
    hasReview: Boolean,
    generating: Boolean,
    info: ReviewInfo?,
    onGenerate: () -> Unit,
    c: RsColors,
    date: LocalDate,
    mod: ColumnScope,
) {
    with(mod) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text all width the pill leaves, keeping the pill at the right
            // edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "这天还没有回顾",
                    color = c.text,
                    style = RsType.body.copy(fontWeight = FontWeight.SemiBold)
                )
                // Three cases: a review exists but its window held nothing to write, the day is
                // today (generated nightly), or a past day that can be generated now.
                val detail = if (hasReview) {
                    // When hasReview is true, info must be non-null; otherwise this line throws.
                    val window = info!!.window
                    "这天的回顾覆盖 $window，这段时间里没有可写的事"
                } else if (date == LocalDate.now()) {
                    "每晚会自动生成，也可以现在先生成一版"
                } else {
                    "可以现在补生成"
                }
                Text(
                    detail,
                    color = c.textSecondary,
                    style = RsType.caption
                )
            }

            if (!hasReview) {
                Spacer(Modifier.width(10.dp))
                // The pill is disabled while generating, and the click handler checks the flag
                // again, so repeat taps never start a second generation.
                Pill(
                    label = if (generating) "生成中…" else "生成回顾",
                    enabled = !generating,
                    onClick = { if (!generating) onGenerate() }
                )
            }
        }

        // The note also shows during generation when a review already exists.
        if (!hasReview || generating) {
            ReviewNote(generating, info)
        }
    }
}

@Composable
fun Hint(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp),
        color = Rs.colors.textTertiary,
        style = RsType.caption
    )
}

@Composable
private fun EmptyDay(date: LocalDate) {
    val c = Rs.colors
    // "Today" follows the device's default time zone.
    val label = if (date == LocalDate.now()) {
        "今天还没有整理出内容"
    } else {
        "这天没有记录"
    }
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        color = c.textTertiary,
        style = RsType.subhead,
        textAlign = TextAlign.Center
    )
}
