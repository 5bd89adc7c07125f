/*
 * Maps each export progress frame onto two Compose states: a fraction while working, then null
 * once the export stops, with either the produced files stored or a failure notice shown.
 */
package app.garvimex.ui.transcript

import androidx.compose.runtime.MutableState
import app.garvimex.transcribe.ExportProgress
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

/** 消费 [AudioExporter] 的产物进度流，把每帧映射到 sheet 上的进度/完成/失败态。 */
internal class ExportProgressCollector(
  private val progress: MutableState<Float?>,
  private val done: MutableState<List<File>?>,
) : FlowCollector<ExportProgress> {
  override suspend fun emit(value: ExportProgress) {
    when (value) {
      is ExportProgress.Working -> progress.value = value.fraction
      is ExportProgress.Failed -> {
        // Clearing progress hides the bar, while done is left as it was, so a failure shows no
        // result.
        progress.value = null
        LinePlayer.notice = value.message
      }
      is ExportProgress.Done -> {
        progress.value = null
        done.value = value.files
      }
    }
  }
}
