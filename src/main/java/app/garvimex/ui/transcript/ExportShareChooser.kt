/*
 * Picks one file to share by kind (the m4a, the txt, or a zip of all files), shares it, then calls
 * onSent before onClose.
 */
package app.garvimex.ui.transcript

import android.content.Context
import java.io.File

/** 决定分享哪个文件（或把全部打包），与发送/dismiss 回调一并捕获。 */
internal suspend fun shareChosen(
  kind: ShareKind,
  files: List<File>,
  title: String,
  context: Context,
  onSent: () -> Unit,
  onClose: () -> Unit,
) {
  val pick =
    when (kind) {
      // The !! throws if no file has that extension, and then neither callback runs.
      ShareKind.Audio -> files.fileWithExtension("m4a")!!
      ShareKind.Text -> files.fileWithExtension("txt")!!
      ShareKind.Zip -> zip(files, title)
    }
  share(context, listOf(pick))
  onSent()
  onClose()
}
