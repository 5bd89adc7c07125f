/*
 * Exports the problem report file and offers it through a FileProvider uri in a send chooser, then
 * clears the crash notice and calls onDone. If any of these steps throws, the steps after it are
 * skipped and a toast is shown instead. busy is reset in both cases.
 */
package app.garvimex.ui.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import app.garvimex.AppGraph

internal suspend fun exportProblemReport(
    context: Context,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val file = AppGraph.problemReports.export()
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".files",
            file,
        )
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "发送问题记录"))
        AppGraph.problemReports.dismissCrashNotice()
        onDone()
    }.onFailure {
        Toast.makeText(context, "没能导出，请稍后再试", Toast.LENGTH_SHORT).show()
    }
    busy.value = false
}
