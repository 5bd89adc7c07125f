/*
 * Saves exported files to Downloads, records the saved location or null, shows a notice either
 * way, and calls onFinished only after a successful save.
 */
package app.garvimex.ui.transcript

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

/** 把导出的文件保存到下载目录，并提示保存结果。 */
internal suspend fun saveExportResult(
  context: Context,
  files: List<File>,
  savedTo: MutableState<String?>,
  title: String,
  onFinished: () -> Unit,
) {
  // Any exception from saveToDownloads becomes null, which leads to the retry notice.
  savedTo.value = runCatching { saveToDownloads(context, files, title) }.getOrNull()
  LinePlayer.notice =
    savedTo.value?.let { "已保存到 下载 › Garvimex › $it" } ?: "保存失败，请稍后再试"
  // Only a successful save counts as used.
  if (savedTo.value != null) onFinished()
}
