package app.garvimex.ui.transcript

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.transcribe.ExportJob
import app.garvimex.transcribe.ExportJobState
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind

@Composable
fun JobBody(job: ExportJob, onClose: () -> Unit) {
    val c = Rs.colors
    val exportJobs = AppGraph.exportJobs
    when (val state = job.state) {
        is ExportJobState.Running -> {
            LinearProgressIndicator(
                progress = { state.fraction },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(CircleShape),
                color = c.accent,
                trackColor = c.accentSoft,
            )
            // 进度超过 5% 后，按已用时间和进度估算剩余时间。
            val elapsed = System.currentTimeMillis() - job.startedAt
            // Remaining time scales elapsed time by the unfinished share: 20 000 ms elapsed at
            // 0.25 gives 20 000 / 0.25 × 0.75 = 60 000 ms. At 0.05 or below no estimate is made.
            val etaMs =
                if (state.fraction > 0.05f) (elapsed / state.fraction * (1f - state.fraction)).toLong() else null
            // With no estimate the suffix is empty, so only the percentage shows.
            val eta = etaMs?.let { " · 大约还要 ${durationWords(it)}" }.orEmpty()
            // toInt truncates, so 0.999 shows as 99%.
            Text(
                "正在合成 ${(state.fraction * 100).toInt()}%$eta",
                color = c.textSecondary,
                style = RsType.subhead,
            )
            Text(
                "可以关掉面板去做别的，导出会在后台继续，完成后通知你",
                color = c.textTertiary,
                style = RsType.caption,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Only closes the panel; the job is not cancelled.
                ActionButton("后台继续", ActionKind.Primary, Modifier.weight(1f), onClick = onClose)
                ActionButton("取消导出", ActionKind.Secondary, Modifier.weight(1f), onClick = { exportJobs.cancel(job.id) })
            }
        }
        is ExportJobState.Done -> {
            val safe = safeName(job.title)
            ExportResult(state.files, safe, { ExportUi.used.add(job.id) })
        }
        is ExportJobState.Failed -> {
            Text(state.message, color = c.critical, style = RsType.subhead)
            // The job is dismissed before closing, so it is removed from exportJobs rather than
            // just hidden.
            ActionButton("知道了", ActionKind.Secondary, onClick = {
                exportJobs.dismiss(job.id)
                onClose()
            })
        }
        ExportJobState.Cancelled -> {
            Text("已取消导出", color = c.textSecondary, style = RsType.subhead)
            ActionButton("知道了", ActionKind.Secondary, onClick = {
                exportJobs.dismiss(job.id)
                onClose()
            })
        }
    }
}
