package app.garvimex.ui.transcript

import androidx.compose.runtime.MutableState
import app.garvimex.transcribe.AudioExporter
import java.io.File

/** 构造导出请求并采集产物进度流。 */
internal suspend fun collectExportProgress(
  exporter: AudioExporter,
  segmentIds: List<Long>,
  title: MutableState<String>,
  suggestedTitle: String,
  withText: MutableState<Boolean>,
  withSrt: MutableState<Boolean>,
  skipMedia: MutableState<Boolean>,
  progress: MutableState<Float?>,
  done: MutableState<List<File>?>,
) =
  exporter
    .export(
      exportRequest(
        segmentIds = segmentIds,
        title = title,
        suggestedTitle = suggestedTitle,
        withText = withText,
        withSrt = withSrt,
        skipMedia = skipMedia,
      )
    )
    .collect(ExportProgressCollector(progress, done))
