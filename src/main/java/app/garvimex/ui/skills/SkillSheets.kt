/*
 * Shows a generated skill card in a sheet and offers an on-demand sheet for generating cards for a
 * given day. Both sheets delegate the actual work to SkillRepository: they start runs with
 * generate(skillId, date), then watch its skills, generating and generated flows. A run is keyed
 * by the pair (skillId, date); the generating collection holds pairs still in flight, and
 * generated maps a pair to its latest SkillRunResult. Each sheet only reports a result after the
 * user has tapped to start a run in that sheet, so results left in the map from earlier runs stay
 * hidden.
 */
package app.garvimex.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garvimex.skills.SkillCard
import app.garvimex.skills.SkillOrigin
import app.garvimex.skills.SkillRepository
import app.garvimex.skills.SkillRunResult
import app.garvimex.ui.ReportCopyActions
import app.garvimex.ui.showReportSummary
import app.garvimex.ui.skillCardCopyBlocks
import app.garvimex.ui.skillCardCopyText
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.springClick

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/// 卡片详情：来源行、正文、复制、重新生成和删除。
@Composable
fun SkillCardSheet(
    card: SkillCard,
    repository: SkillRepository,
    onDismiss: () -> Unit,
) {
    val colors = Rs.colors
    val scope = rememberCoroutineScope()
    // First tap on the delete button only arms this flag and changes the label; the second tap
    // deletes the card and dismisses the sheet.
    var confirmDelete by remember { mutableStateOf(false) }
    // Set only by the regenerate tap, so a result already sitting in the generated map from an
    // earlier run is not reported when the sheet first opens.
    var requested by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // True when the card's skill is still in the repository's skill list; if not, the regenerate
    // button is hidden, but the card can still be read, copied and deleted.
    val installed = repository.skills.collectAsState().value.any { it.id == card.skillId }

    RsSheet(
        card.title,
        "${card.skillName} · ${cardTime(card)}",
        onDismiss = onDismiss,
    ) {
        ReportCopyActions({ skillCardCopyBlocks(card) }) { skillCardCopyText(card) }

        // 需要时先显示摘要，再显示正文。
        SelectionContainer {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (showReportSummary(card)) {
                    // The weekly skill gets a fixed background; every other skill uses its icon
                    // ink at 8% alpha.
                    val weekly = card.skillId == "weekly"
                    Text(
                        text = card.summary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (weekly) weeklyBackground() else skillInk(card.icon).copy(alpha = 0.08f))
                            .padding(14.dp),
                        color = colors.text,
                        style = RsType.body,
                    )
                }
                SkillCardBody(card)
            }
        }

        Spacer(Modifier.height(4.dp))

        // The same (skillId, date) pair is used to look up both the in-flight collection and the
        // result map, and MakeCardSheet uses the same key shape.
        val run = card.skillId to card.date
        val isRunning = run in repository.generating.collectAsState().value
        val result = repository.generated.collectAsState().value[run]

        // 点过重新生成且已跑完时，显示结果。
        if (requested && !isRunning && result != null) {
            // This assignment runs during composition whenever the condition holds, and the value
            // then stays in remembered state.
            message = when (result) {
                is SkillRunResult.Cards -> "已更新"
                is SkillRunResult.Nothing -> "没出新卡：${result.reason}"
                is SkillRunResult.Failed -> result.reason
            }
        }
        message?.let { Text(it, color = colors.textSecondary, style = RsType.subhead) }

        if (installed) {
            ActionButton(
                if (isRunning) "后台生成中…好了会通知你" else "重新生成",
                ActionKind.Secondary,
                enabled = !isRunning,
            ) {
                // Clearing the message hides the previous outcome while the new run is in
                // progress; requested makes the next finished result show up.
                requested = true
                message = null
                repository.generate(card.skillId, card.date)
            }
        }
        ActionButton(
            if (confirmDelete) "确定删除？以后不会再自动出这张卡" else "删除这张卡",
            ActionKind.Danger,
        ) {
            if (!confirmDelete) {
                confirmDelete = true
            } else {
                repository.deleteCard(card.id)
                onDismiss()
            }
        }
    }
}

// MARK: - 生成新卡片

/// 给某天按需补卡：列出非内置技能，点了就在后台生成；已有的同 (skill, date) 会更新。
@Composable
fun MakeCardSheet(
    date: LocalDate,
    repository: SkillRepository,
    onDismiss: () -> Unit,
) {
    val colors = Rs.colors
    val scope = rememberCoroutineScope()

    // Skills whose origin is Core are left out; skills of every other origin are listed.
    val all = repository.skills.collectAsState().value.filter { it.origin != SkillOrigin.Core }
    val generating = repository.generating.collectAsState()
    val generated = repository.generated.collectAsState()
    // Ids of the skills tapped while this sheet is open; the set starts empty each time the sheet
    // enters composition.
    var requested by remember { mutableStateOf(setOf<String>()) }

    val title = date.let {
        // Today's date shows as a fixed word; any other date is formatted with the month-day
        // pattern.
        val who = if (it == LocalDate.now()) "今天" else it.format(DateTimeFormatter.ofPattern("M月d日"))
        "给$who 生成卡片"
    }

    RsSheet(
        title,
        "选一个技能，用这天的记录在后台生成，好了会发通知；已有的同一张会更新。关着的技能也能手动生成。",
        onDismiss = onDismiss,
    ) {
        for (skill in all) {
            val running = (skill.id to date) in generating.value
            // A result is shown only for a skill tapped in this sheet whose run has finished. For
            // example, tapping a skill first shows the running text; if the run then ends with
            // Cards holding 2 cards, the row shows the count 2.
            val result = if (skill.id in requested && !running) generated.value[skill.id to date] else null
            val status: String? = when (result) {
                null -> null
                is SkillRunResult.Cards -> "出了 ${result.cards.size} 张，已放进这天"
                is SkillRunResult.Nothing -> "没出卡：${result.reason}"
                is SkillRunResult.Failed -> result.reason
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.background)
                    .springClick {
                        // Taps are ignored while a run for this skill and date is still in flight,
                        // so a second generate is not started for the same pair.
                        if (!running) {
                            requested = requested + skill.id
                            repository.generate(skill.id, date)
                        }
                    }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkillIcon(skill.icon, size = 38.dp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(skill.name, color = colors.text, style = RsType.body.copy(fontWeight = FontWeight.SemiBold))
                    Text(
                        when {
                            running -> "后台生成中…可以先去做别的，好了会通知你"
                            status != null -> status
                            else -> skill.summary
                        },
                        color = if (running || status != null) skillInk(skill.icon) else colors.textSecondary,
                        maxLines = 2,
                        style = RsType.caption,
                    )
                }
            }
        }
    }
}
