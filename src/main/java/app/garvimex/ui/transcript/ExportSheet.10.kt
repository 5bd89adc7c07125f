package app.garvimex.ui.transcript

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.transcribe.ExportJobState
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

/** 底部导出胶囊：显示最近一条导出任务的进度，完成后可点开或关闭。 */
@Composable
internal fun ExportCapsule(bottomPadding: Dp) {
    // 导出队列未就绪 → 不显
    if (!AppGraph.isExportJobsReady) return
    val colors = Rs.colors
    val jobs by AppGraph.exportJobs.jobs.collectAsState()
    // Running jobs win over finished ones, and within each state the newest (last) one is shown;
    // with neither, label stays null and the capsule hides.
    val active = jobs.lastOrNull { it.state is ExportJobState.Running }
        ?: jobs.lastOrNull { it.state is ExportJobState.Done }
    val label = when (val s = active?.state) {
        is ExportJobState.Running -> "正在导出 ${(s.fraction * 100).toInt()}% ›"
        is ExportJobState.Done -> "导出完成 · 点此保存或分享 ›"
        else -> null
    }
    // Hidden while any export job is open, so the capsule never overlaps the opened job.
    val visibleNow = label != null && ExportUi.openJob == null
    // Slides up from a full height below its own position.
    AnimatedVisibility(
        visible = visibleNow,
        enter = fadeIn() + slideInVertically { it },
        exit = fadeOut(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = bottomPadding),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // done 态在药丸末端加 × 关闭单条；running 态只一行字。点文字打开该导出任务。
            Row(
                modifier = Modifier.clip(CircleShape).background(colors.accent),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Content stays composed during the exit fade after label turns null, so it falls
                // back to empty text.
                Text(
                    label.orEmpty(),
                    color = Color.White,
                    style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier
                        .springClick {
                            // active can be null during that exit fade; a tap then does nothing.
                            active?.let { ExportUi.openJob = it.id }
                        }
                        .padding(
                            start = 18.dp,
                            top = 10.dp,
                            bottom = 10.dp,
                            end = if (active?.state is ExportJobState.Done) 6.dp else 18.dp,
                        ),
                )
                // Only finished jobs get the close button, which is why the text's end padding
                // drops to 6dp.
                if (active?.state is ExportJobState.Done) {
                    Box(
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.22f))
                            .springClick { active?.let { AppGraph.exportJobs.dismiss(it.id) } },
                        contentAlignment = Alignment.Center,
                    ) { CloseIcon(Color.White) }
                }
            }
        }
    }
}
