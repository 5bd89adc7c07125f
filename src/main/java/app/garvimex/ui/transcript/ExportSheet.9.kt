package app.garvimex.ui.transcript

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.garvimex.AppGraph
import app.garvimex.transcribe.ExportJob
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsSheet

@Composable
fun ExportJobSheet(jobId: String, onDismiss: () -> Unit) {
    // Without the job store the sheet closes at once.
    if (!AppGraph.isExportJobsReady) {
        onDismiss()
        return
    }
    val jobs by AppGraph.exportJobs.jobs.collectAsState()
    val job = jobs.firstOrNull { it.id == jobId }
    if (job == null) {
        // Keyed on Unit, so the notice and dismiss run once while the job stays missing, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            LinePlayer.notice = "这次导出的文件已清理"
            onDismiss()
        }
        return
    }
    // Dismissing from the sheet or from the body both mark the job seen first.
    val close = {
        ExportUi.seen(jobId)
        onDismiss()
    }
    RsSheet(job.title, null, close) {
        JobBody(job, close)
        Text(
            "录音将离开煜办，请注意他人隐私",
            style = RsType.caption,
            color = Rs.colors.textTertiary,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}
