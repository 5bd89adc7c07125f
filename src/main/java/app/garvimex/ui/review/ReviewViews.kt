/*
 * Renders past daily reviews in Compose as a tappable list row and a modal bottom sheet holding
 * the full report. Both label the review's date through dayTitle, which reads the device clock
 * each time it runs. The sheet takes its headline from the first line of the section titled "一句话",
 * falling back to brief. It then draws every other non-empty section as a bulleted card, with copy
 * actions built from the same review. Opening and closing are left to the caller through onOpen
 * and onClose.
 */
package app.garvimex.ui.review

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.garvimex.review.DailyReview
import app.garvimex.ui.dailyReviewCopyBlocks
import app.garvimex.ui.dailyReviewCopyText
import app.garvimex.ui.ReportCopyActions
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.springClick

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** 复盘列表行 —— 点开看日报。 */
@Composable
fun ReviewRow(review: DailyReview, onOpen: () -> Unit) {
    val c = Rs.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.accentSoft)
            .springClick(onOpen)
            .padding(horizontal = 18.dp, vertical = 14.dp),
    ) {
        // The title comes from dayTitle, so the relative wording depends on today's date when this
        // row composes.
        Text(dayTitle(review.date), color = c.accent, style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(4.dp))
        // The brief is cut to two lines with an ellipsis so rows keep a similar height in the
        // list.
        Text(
            review.brief,
            color = c.text,
            style = RsType.body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 某天的日报 —— 像读一份过去的简报。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewSheet(review: DailyReview, onClose: () -> Unit) {
    val c = Rs.colors
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.background,
        dragHandle = {
            Box(
                Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 36.dp, height = 5.dp)
                    .clip(CircleShape)
                    .background(c.separator),
            )
        },
    ) {
        // One SelectionContainer wraps the whole column, so a selection can run across the title,
        // cards and footer.
        SelectionContainer {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 40.dp),
        ) {
            Text(
                dayTitle(review.date) + " · 日报",
                color = c.accent,
                style = RsType.caption,
            )
            // Copy content is passed as lambdas over the same review rather than as built values,
            // leaving it to ReportCopyActions when to produce them.
            ReportCopyActions(
                blocks = { dailyReviewCopyBlocks(review) },
                text = { dailyReviewCopyText(review) },
            )
            Spacer(Modifier.height(6.dp))
            // If the "一句话" section is absent or has no lines, the headline card shows review.brief
            // instead.
            val tldr = review.sections.firstOrNull { it.title == "一句话" }?.lines?.firstOrNull()
                ?: review.brief
            RsCard(padding = PaddingValues(14.dp), color = c.accentSoft) {
                Text(tldr, color = c.text, style = RsType.title)
            }
            // The "一句话" section is left out here because the top card already shows it. Empty
            // sections are dropped so no heading appears without lines.
            review.sections.filter { it.title != "一句话" && it.lines.isNotEmpty() }.forEach { sec ->
                Spacer(Modifier.height(22.dp))
                Text(sec.title, color = c.textSecondary, style = RsType.section)
                Spacer(Modifier.height(10.dp))
                RsCard(padding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        sec.lines.forEach { line ->
                            Row(verticalAlignment = Alignment.Top) {
                                // The 8dp top padding lowers the dot in this top-aligned row so it
                                // sits beside the first line of text.
                                Box(
                                    Modifier
                                        .padding(top = 8.dp)
                                        .size(5.dp)
                                        .clip(CircleShape)
                                        .background(if (sec.title == "要紧的") c.accent else c.textTertiary),
                                )
                                Spacer(Modifier.size(10.dp))
                                Text(line, color = c.text, style = RsType.body)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("生成于 ${formatStamp(review.generatedAt)}", color = c.textTertiary, style = RsType.caption)
        }
        }
    }
}

/** "今天" / "昨天" / "前天" / "7月12日 星期二"。 */
private fun dayTitle(date: LocalDate): String {
    // now() uses the system default time zone and clock, so the label can change after midnight
    // once the caller recomposes.
    val today = LocalDate.now()
    // The count is positive for past dates; a review from two days ago yields 2 and gets "前天".
    // Future dates give negative counts and older dates larger ones, and both fall to null.
    val rel = when (ChronoUnit.DAYS.between(date, today)) {
        0L -> "今天"
        1L -> "昨天"
        2L -> "前天"
        else -> null
    }
    // Locale.CHINA makes EEEE print the full Chinese weekday name.
    val body = date.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))
    // A relative word is joined to the full date with " · ", and otherwise only the date is shown.
    return if (rel != null) "$rel · $body" else body
}
