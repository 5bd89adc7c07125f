package app.garvimex.ui.importer

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.garvimex.AppGraph
import app.garvimex.importer.ImportRecord
import app.garvimex.privacy.FileCleanupPending
import app.garvimex.ui.transcript.LinePlayer

/**
 * 删除这次导入产生的全部片段，结束后提示结果，成功时关闭面板。
 */
internal suspend fun deleteImportRecord(
    context: Context,
    onDismiss: () -> Unit,
    record: ImportRecord,
    deleting: MutableState<Boolean>,
) {
    LinePlayer.stop() // 先停掉正在播放的内容
    val ok = runCatching {
        // A failure stops the loop; segments already forgotten stay forgotten, and a retry starts
        // again from the first id. A segment whose rows are gone and whose audio only awaits the
        // cleanup retry does not stop it.
        for (id in record.segmentIds) try { AppGraph.privacy.forgetSegment(id) } catch (_: FileCleanupPending) {}
    }.isSuccess
    // Cleared on either outcome so the user can retry.
    deleting.value = false
    Toast.makeText(
        context,
        if (ok) "已删除这次导入" else "没删完，请再试一次",
        Toast.LENGTH_SHORT,
    ).show()
    if (ok) onDismiss()
}
