/*
 * Shows a modal sheet where the user picks which days and which tabs to export, then builds a
 * Markdown export and hands its URI to the system share chooser. Both selections live in
 * MutableState objects owned by the caller. For tabs, null means every tab. For days, exactly one
 * date means a single-day export, and any other size means the whole from..to range. The export
 * runs on the caller's coroutine scope, does the repository call on the IO dispatcher, and uses a
 * local exporting flag to block a second tap until the job ends.
 */
package app.garvimex.ui.items

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.garvimex.diary.DiaryRepository
import app.garvimex.ui.theme.LocalRs as LocalColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Bottom sheet for exporting the diary as Markdown: title, subtitle,
// a card choosing what to export, the share pill and a help card.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExportSheet(
    allTabs: List<String>,
    selectedTabs: MutableState<Set<String>?>,
    scope: CoroutineScope,
    repo: DiaryRepository,
    from: LocalDate,
    to: LocalDate,
    selectedDays: MutableState<Set<LocalDate>>,
    allDays: State<List<LocalDate>>,
    onDismiss: () -> Unit,
) {
    val c = LocalColors.current
    val ctx = LocalContext.current
    // Remembered only while the sheet is in composition, so it starts false each time the sheet
    // opens; it swaps the pill text and disables the pill during an export.
    var exporting by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("导出日记", color = c.text, style = RsType.title)
            Spacer(Modifier.height(4.dp))
            Text(
                "生成 Markdown 文件，可以发到微信、存进笔记软件",
                color = c.textSecondary,
                style = RsType.subhead,
            )
            Spacer(Modifier.height(18.dp))
            RsCard(
                padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
            ) {
                SectionLabel("导出哪一天")
                Spacer(Modifier.height(10.dp))
                // A one-day selection is set outside this sheet, as the caption in the other
                // branch says; the row always shows as selected, and its click re-sets the same
                // one-element set.
                if (selectedDays.value.size == 1) {
                    val day = selectedDays.value.first()
                    MethodRow(
                        c,
                        selected = true,
                        title = "这一天",
                        subtitle = day.format(DateTimeFormatter.ofPattern("M 月 d 日")),
                        onClick = { selectedDays.value = setOf(day) },
                    )
                } else {
                    // Covers both an empty set and a set of two or more days; the row is selected
                    // only when the set is empty, and clicking it clears the set, so with 30 dates
                    // in allDays the subtitle reads "30 天".
                    MethodRow(
                        c,
                        selected = selectedDays.value.isEmpty(),
                        title = "全部日期",
                        subtitle = "${allDays.value.size} 天",
                        onClick = { selectedDays.value = emptySet() },
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("也可以在左边点击某一天，只导出那一天", color = c.textSecondary, style = RsType.caption)
                }
                Spacer(Modifier.height(16.dp))
                SectionLabel("哪些 Tab")
                Spacer(Modifier.height(10.dp))
                val sel = selectedTabs.value
                // null selection means every tab is exported
                val effective = sel ?: allTabs.toSet()
                // An explicit set that holds as many tabs as allTabs also counts as all; with tabs
                // A, B and C, a stored {A, B, C} marks the 全部 row just as null does.
                val isAll = sel == null || sel.size == allTabs.size
                MethodRow(
                    c,
                    selected = isAll,
                    title = "全部",
                    subtitle = "${allTabs.size} 个 Tab",
                    onClick = { selectedTabs.value = null },
                )
                // Every tab row reads membership from effective, so while the selection is null
                // all rows show as selected.
                for (t in allTabs) {
                    val on = t in effective
                    Spacer(Modifier.height(8.dp))
                    // The click starts from the stored set, or from the full set captured at
                    // composition when the stored value is null, then toggles t. A result as large
                    // as allTabs collapses back to null. An empty result can only come from cur
                    // being {t}, so it is put back to {t}. Example with A, B and C: from null,
                    // tapping A gives {B, C}; then tapping B gives {C}; then tapping C leaves {C}.
                    MethodRow(
                        c,
                        selected = on,
                        title = t,
                        subtitle = "",
                        onClick = {
                            val cur = selectedTabs.value ?: effective
                            val new = if (t in cur) cur - t else cur + t
                            // keep at least one tab selected
                            selectedTabs.value = if (new.size == allTabs.size) null
                            else if (new.isEmpty()) cur - t + setOf(t)
                            else new
                        },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Pill(
                text = if (exporting) "正在生成…" else "分享",
                enabled = !exporting,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // Set before the try so the finally clears it whether exportDays or
                        // startActivity returns or throws; an exception still reaches the scope.
                        exporting = true
                        try {
                            // Only a one-element set is sent as a day list. An empty set and a
                            // multi-day set both send null along with from and to.
                            val days = if (selectedDays.value.size == 1) selectedDays.value.toList() else null
                            // The repository call runs on the IO dispatcher; startActivity then
                            // runs back on the scope's own context.
                            val uri = withContext(Dispatchers.IO) {
                                repo.exportDays(from, to, selectedDays = days)
                            }
                            ctx.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).apply {
                                        type = "text/markdown"
                                        putExtra(Intent.EXTRA_STREAM, uri)
                                        // The read grant lets whichever app the user picks from
                                        // the chooser open the stream URI.
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    },
                                    "导出日记",
                                ),
                            )
                        } finally {
                            exporting = false
                        }
                    }
                },
            )
            Spacer(Modifier.height(22.dp))
            // Static help card with no actions; it reads no state from the sheet.
            RsCard(
                padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
            ) {
                SectionLabel("要存到电脑？")
                Spacer(Modifier.height(6.dp))
                Text(
                    "在 macOS 上点「分享」，选「保存到文件」",
                    color = c.textSecondary,
                    style = RsType.footnote,
                )
                Spacer(Modifier.height(14.dp))
                SectionLabel("要发给别的 App？")
                Spacer(Modifier.height(6.dp))
                Text(
                    "会出现系统分享面板，可以选微信、邮件、笔记等",
                    color = c.textSecondary,
                    style = RsType.footnote,
                )
            }
        }
    }
}
