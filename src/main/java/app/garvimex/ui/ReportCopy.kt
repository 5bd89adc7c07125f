/*
 * Turns a DailyReview or SkillCard into an ordered list of titled text blocks and also joins those
 * blocks into one plain-text report, with a blank line between blocks. Both builders start with a
 * header block and end with a generation-time block, with an optional summary and one block per
 * non-empty section or field in between. ReportCopyActions receives the builders as lambdas, so
 * the report is only built when a button is pressed. Copy-all sends the joined text to the
 * clipboard, while select-part snapshots the text and blocks into state that shows ReportCopySheet
 * until it is dismissed.
 */
package app.garvimex.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.garvimex.review.DailyReview
import app.garvimex.skills.FieldType
import app.garvimex.skills.SkillCard
import app.garvimex.skills.SkillField
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats epoch milliseconds in the device's current time zone, so the same report copied under
 * another zone shows other clock times.
 */
private fun copyStamp(at: Long): String =
    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

fun dailyReviewCopyBlocks(review: DailyReview): List<ReportCopyBlock> = buildList {
    add(ReportCopyBlock("header", "标题", "${review.date} · 日报"))
    // The brief is dropped when some section already contains it as an exact line, so the same
    // sentence is not copied twice.
    if (review.brief.isNotBlank() && review.sections.none { review.brief in it.lines }) {
        add(ReportCopyBlock("summary", "摘要", review.brief))
    }
    // Ids come from the position in review.sections and count skipped empty sections, so sections
    // 0 and 2 give "section:0" and "section:2" when section 1 is empty.
    review.sections.forEachIndexed { index, section ->
        if (section.lines.isNotEmpty()) {
            add(
                ReportCopyBlock(
                    id = "section:$index",
                    title = section.title,
                    text = "${section.title}\n${section.lines.joinToString("\n") { "· $it" }}",
                )
            )
        }
    }
    add(ReportCopyBlock("generated", "生成时间", "生成于 ${copyStamp(review.generatedAt)}"))
}

fun dailyReviewCopyText(review: DailyReview): String =
    dailyReviewCopyBlocks(review).joinToString("\n\n") { it.text }

/** 周报卡片不输出环境声音相关字段。 */
fun reportFields(card: SkillCard): List<SkillField> = card.fields.filterNot { field ->
    card.skillId == "weekly" && field.key in setOf("env_sound_observations", "env_sound_overview")
}

/** 周报已有 one_line 字段且有内容时，不再单独显示摘要。 */
fun showReportSummary(card: SkillCard): Boolean {
    if (card.summary.isBlank()) return false
    // A weekly card hides its summary only when one_line has non-blank text and one_line is also
    // one of card.fields; a stored one_line value without that field keeps the summary.
    return !(card.skillId == "weekly" &&
        !card.values["one_line"]?.text.isNullOrBlank() &&
        card.fields.any { it.key == "one_line" })
}

/** 用户可读的技能卡片内容。 */
fun skillCardCopyBlocks(card: SkillCard): List<ReportCopyBlock> = buildList {
    add(
        ReportCopyBlock(
            "header",
            "标题和时间",
            listOf(
                card.title,
                "${card.skillName} · ${card.date}",
                "${copyStamp(card.at)}${card.endAt?.let { " — ${copyStamp(it)}" }.orEmpty()}",
            ).joinToString("\n")
        )
    )
    if (showReportSummary(card)) {
        add(ReportCopyBlock("summary", "摘要", card.summary))
    }
    reportFields(card).forEach { field ->
        val value = card.values[field.key] ?: return@forEach
        val text = when (field.type) {
            FieldType.Text, FieldType.Paragraph -> value.text.orEmpty()
            FieldType.Bullets, FieldType.Tags -> value.items.joinToString("\n") { "· $it" }
            FieldType.Checklist -> value.items.mapIndexed { index, item ->
                val mark = if (value.checked.getOrNull(index) == true) "☑" else "☐"
                "$mark $item"
            }.joinToString("\n")
            FieldType.Quotes -> value.quotes.joinToString("\n") { quote ->
                "${quote.speaker} · ${copyStamp(quote.at)}\n“${quote.text}”"
            }
            FieldType.Number -> value.number?.let { number ->
                "${number.toString().removeSuffix(".0")}${value.unit?.let { " $it" }.orEmpty()}"
            }.orEmpty()
            FieldType.Rating -> value.rating?.let { "$it / 5" }.orEmpty()
        }
        // Blank rendered text adds no block, so an empty list or a null rating leaves no dangling
        // label.
        if (text.isNotBlank()) {
            add(ReportCopyBlock("field:${field.key}", field.label, "${field.label}\n$text"))
        }
    }
    add(ReportCopyBlock("generated", "生成时间", "生成于 ${copyStamp(card.generatedAt)}"))
}

fun skillCardCopyText(card: SkillCard): String =
    skillCardCopyBlocks(card).joinToString("\n\n") { it.text }

private fun copyReportText(context: Context, copiedText: String, successMessage: String) {
    // Any RuntimeException while copying becomes a failure toast instead of a crash, and this
    // includes the NullPointerException thrown by !! when no clipboard service is returned.
    val message = try {
        context.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("煜办", copiedText))
        successMessage
    } catch (error: RuntimeException) {
        "复制失败，内容可能超出系统剪贴板容量"
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

@Composable
fun ReportCopyActions(
    blocks: () -> List<ReportCopyBlock> = { emptyList() },
    text: () -> String,
) {
    val context = LocalContext.current
    // A null value means the sheet is closed, and a non-null value holds the text and blocks
    // captured at the moment of the click.
    var selection by remember { mutableStateOf<ReportCopySelection?>(null) }
    DisableSelection {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ActionButton(
                text = "复制全部内容",
                kind = ActionKind.Secondary,
                modifier = Modifier.weight(1f),
                onClick = remember(context, text) {
                    { copyReportText(context, text(), "已复制全部内容") }
                },
            )
            ActionButton(
                text = "选择部分内容",
                kind = ActionKind.Secondary,
                modifier = Modifier.weight(1f),
                onClick = remember(text, blocks) {
                    { selection = ReportCopySelection(text(), blocks()) }
                },
            )
        }
    }
    selection?.let { current ->
        DisableSelection {
            ReportCopySheet(
                text = current.text,
                blocks = current.blocks,
                onCopy = remember(context) {
                    { copied -> copyReportText(context, copied, "已复制所选内容") }
                },
                onDismiss = remember { { selection = null } },
            )
        }
    }
}
