/*
 * Passes the picked audio URIs to the importer and shows a short toast only when some import
 * failed.
 */
package app.garvimex.ui.importer

import android.content.Context
import android.net.Uri
import android.widget.Toast
import app.garvimex.AppGraph

/** 把选中的外部音频交给导入器；有失败时提示第一条错误信息。 */
internal suspend fun importAndReport(uris: List<Uri>, context: Context) {
    val results = AppGraph.importer.receive(uris)
    // Failures without a message are skipped, and only the first remaining message is shown.
    val error = results.mapNotNull { it.exceptionOrNull()?.message }.firstOrNull()
    if (error != null) Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
}
