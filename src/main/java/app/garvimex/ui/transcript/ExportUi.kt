package app.garvimex.ui.transcript

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garvimex.AppGraph
import app.garvimex.transcribe.ExportJobState

object ExportUi {
  var openJob: String? by mutableStateOf(null)

  // Ids of jobs whose Done result has already been used.
  val used = mutableSetOf<String>()

  /** Dismisses the job once it is Done and used, or Failed. */
  fun seen(id: String?) {
    if (id == null || !AppGraph.isExportJobsReady) return
    val jobs = AppGraph.exportJobs
    // An id with no matching job gives a null state, so nothing is dismissed.
    val state = jobs.jobs.value.firstOrNull { it.id == id }?.state
    val caught =
      state is ExportJobState.Done && id in used || state is ExportJobState.Failed
    if (caught) jobs.dismiss(id)
  }
}
