/*
 * Shows the prompt templates held by a PromptTemplates repository and edits them in a bottom
 * sheet. PromptsPage and PromptCard both observe repo.list and open the same private PromptEditor
 * once a row or card is tapped, closing it by clearing their own local flag. The editor keeps an
 * unsaved draft seeded from repo.text, checks which required placeholders the draft still
 * contains, and writes through repo.save or repo.reset. Saving, or resetting a customized prompt,
 * closes the sheet; every other edit stays local to the draft until saved.
 */
package app.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garvimex.prompts.PromptInfo
import app.garvimex.prompts.PromptTemplates
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.springClick

/** Lists the LLM prompt templates and lets the user tailor each one to
 *  their own taste. */
@Composable
fun PromptsPage(repo: PromptTemplates, bottomPadding: Dp) {
    val colors = Rs.colors
    // Collecting repo.list as state recomposes the rows and their customized badges whenever the
    // repository emits a new list.
    val oneTimes by repo.list.collectAsState()
    // Holds the prompt whose editor is open; null means no sheet, and a row tap sets it so the
    // block at the bottom mounts PromptEditor.
    var editing by remember { mutableStateOf<PromptInfo?>(null) }

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp + bottomPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "大模型整理、回顾、问问时用的指令。一般不用改；想调整语气或侧重点时再动，改坏了可以恢复默认。",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = colors.textSecondary,
            style = RsType.subhead,
        )

        RsCard(
            padding = PaddingValues(0.dp, 4.dp),
        ) {
            // The index is used only to decide where dividers go.
            oneTimes.forEachIndexed { i, info ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .springClick { editing = info }
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                info.title,
                                color = colors.text,
                                style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                            )
                            if (info.customized) {
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "已修改",
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(colors.accentSoft)
                                        .padding(horizontal = 7.dp, vertical = 1.dp),
                                    color = colors.accent,
                                    style = RsType.caption,
                                )
                            }
                        }
                        Text(info.description, color = colors.textSecondary, style = RsType.caption)
                    }
                    Text("›", color = colors.textTertiary, style = RsType.title)
                }
                // Dividers go between rows only: three prompts give two hairlines, each inset 16dp
                // from the start edge.
                if (i != oneTimes.lastIndex) {
                    Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
                }
            }
        }
    }

    // Closing sets editing back to null, which removes the editor from composition and discards
    // its remembered draft, error and confirmation state.
    editing?.let { info ->
        PromptEditor(repo, info) { editing = null }
    }
}

@Composable
private fun PromptEditor(repo: PromptTemplates, info: PromptInfo, onClose: () -> Unit) {
    val colors = Rs.colors
    // The draft is seeded once when the editor enters composition; later changes to the stored
    // text do not overwrite what the user is typing.
    var draft by remember { mutableStateOf(repo.text(info.id)) }
    // Any keystroke clears this message, so a save failure shows only until the next edit.
    var error by remember { mutableStateOf<String?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    RsSheet(title = info.title, subtitle = info.description, onDismiss = onClose) {
        if (info.requiredPlaceholders.isNotEmpty()) {
            Text(
                "这些占位符要保留（运行时会换成真实内容）",
                color = colors.textTertiary,
                style = RsType.caption,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                info.requiredPlaceholders.forEach { ph ->
                    val present = draft.contains(ph)
                    Text(
                        ph,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (present) colors.background else colors.critical.copy(alpha = 0.1f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = if (present) colors.textSecondary else colors.critical,
                        style = RsType.caption.copy(fontFamily = FontFamily.Monospace),
                    )
                }
            }
        }
        // The scroll modifier sits after clip and background, so long text scrolls inside the
        // rounded box, which grows from 240dp up to 420dp.
        BasicTextField(
            value = draft,
            onValueChange = { draft = it; error = null },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 240.dp, max = 420.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colors.background)
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            textStyle = RsType.subhead.copy(color = colors.text, lineHeight = 20.sp),
            cursorBrush = SolidColor(colors.accent),
        )

        error?.let { Text(it, color = colors.critical, style = RsType.subhead) }

        ActionButton(
            text = "保存",
            kind = ActionKind.Primary,
            enabled = draft != repo.text(info.id),
        ) {
            // save returns a Result: success closes the sheet, failure shows the exception message
            // or a fallback text when the message is null.
            repo.save(info.id, draft).fold(
                onSuccess = { onClose() },
                onFailure = { error = it.message ?: "没保存成功" },
            )
        }

        val defaultText = repo.defaultText(info.id)
        // Both conditions are needed: a customized prompt whose draft happens to equal the default
        // text still keeps reset enabled, so the stored customization can be cleared.
        val atDefault = !info.customized && draft == defaultText
        // Order matters: the at-default label wins even if confirmReset was set earlier.
        val resetTitle = when {
            atDefault -> "现在用的就是默认要求"
            confirmReset -> "确定恢复默认？再点一次"
            else -> "恢复默认要求"
        }
        // First tap asks for confirmation; the second one restores the default.
        ActionButton(text = resetTitle, kind = ActionKind.Danger, enabled = !atDefault) {
            // For example, with an uncustomized prompt and an edited draft, the first tap only
            // sets confirmReset and changes the label. The second tap copies the default text into
            // the draft and clears the flag, which makes atDefault true and disables the button. A
            // customized prompt is instead reset in the repository and the sheet closes.
            if (!confirmReset) {
                confirmReset = true
            } else if (info.customized) {
                repo.reset(info.id)
                onClose()
            } else {
                draft = repo.defaultText(info.id)
                confirmReset = false
            }
        }
    }
}

/** A self-contained entry for a single prompt. Shows nothing while the
 *  prompt is not in the repository's list. */
@Composable
fun PromptCard(repo: PromptTemplates, id: String) {
    val colors = Rs.colors
    // Returning early from the composable renders nothing while the id is absent from the current
    // list, and the card appears once the list contains it.
    val info = repo.list.collectAsState().value.firstOrNull { it.id == id } ?: return
    var editing by remember { mutableStateOf(false) }

    RsCard(
        modifier = Modifier.springClick { editing = true },
        padding = PaddingValues(18.dp, 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "给大模型的要求（提示词）",
                modifier = Modifier.weight(1f),
                color = colors.text,
                style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
            )
            if (info.customized) {
                Text(
                    "已修改",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(colors.accentSoft)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = colors.accent,
                    style = RsType.caption,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(text = "改 ›", color = colors.accent, style = RsType.subhead)
        }
        Spacer(Modifier.height(6.dp))
        Text(info.description, color = colors.textTertiary, style = RsType.caption)
        Spacer(Modifier.height(4.dp))
        // The preview reads the stored text directly rather than the draft, cut to three lines, so
        // it shows only saved changes.
        Text(repo.text(id), color = colors.textSecondary, maxLines = 3, style = RsType.subhead)
    }

    // Uses the same editor as the list page, with the card's own boolean flag in place of a
    // selected prompt.
    if (editing) PromptEditor(repo, info) { editing = false }
}
