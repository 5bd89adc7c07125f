/*
 * Passes the selected kind's index among all entries to Segments and maps the tapped index back to
 * its entry.
 */
package app.garvimex.ui.importer

import androidx.compose.runtime.Composable
import app.garvimex.importer.ImportKind
import app.garvimex.ui.skills.Segments

/** 导入类型的单选条：录音 / 会议 / 培训 / 通话。 */
@Composable
fun KindChoice(selected: ImportKind, onPick: (ImportKind) -> Unit) {
    val kinds = ImportKind.entries
    Segments(kinds.map { it.title }, kinds.indexOf(selected)) { onPick(kinds[it]) }
}
