/*
 * Shows the blocks of a report as rows with checkboxes and keeps the ticked block ids in a set.
 * That set is remembered per block list. On copy, the ticked blocks' texts are joined with blank
 * lines in list order, passed to onCopy, and the sheet closes. With an empty block list it shows
 * the full text inside a selection container instead.
 */
package app.garvimex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.springClick

/**
 * Picks which blocks of a report to copy; all start ticked, and the copy keeps their order. With
 * no blocks the whole text is shown selectable instead.
 */
@Composable
fun ReportCopySheet(
    text: String,
    blocks: List<ReportCopyBlock>,
    onCopy: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Rs.colors
    // The set is keyed on blocks, so a new block list resets it to every id ticked; blocks sharing
    // an id share one entry, so ticking one ticks them all.
    val picked = remember(blocks) { mutableStateOf(blocks.map { it.id }.toSet()) }
    RsSheet(title = "选择部分内容", onDismiss = onDismiss) {
        if (blocks.isEmpty()) {
            SelectionContainer { Text(text, style = RsType.body, color = c.text) }
            // Returning here skips the rows and the copy button too, so the empty case offers only
            // manual selection.
            return@RsSheet
        }
        blocks.forEach { block ->
            val on = block.id in picked.value
            Row(
                Modifier.fillMaxWidth().springClick {
                    // on was read when the row was composed; the click removes the id if it was
                    // ticked and adds it otherwise.
                    picked.value = if (on) picked.value - block.id else picked.value + block.id
                },
                verticalAlignment = Alignment.Top,
            ) {
                // The checkbox has no handler of its own, so the row's click is the only way to
                // toggle it.
                Checkbox(on, null, colors = CheckboxDefaults.colors(checkedColor = c.accent))
                Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(block.title, style = RsType.subhead, color = c.textSecondary)
                    Text(block.text, style = RsType.caption, color = c.textTertiary, maxLines = 3)
                }
            }
        }
        // Disabled once every block is unticked, so onCopy is not called with an empty string.
        ActionButton("复制所选内容", ActionKind.Primary, enabled = picked.value.isNotEmpty()) {
            // Filtering blocks rather than reading the set keeps report order, not tick order: for
            // blocks A, B, C with C then A ticked, the copy is A's text, a blank line, then C's.
            onCopy(blocks.filter { it.id in picked.value }.joinToString("\n\n") { it.text })
            onDismiss()
        }
    }
}
