package app.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.review.DailyReview
import app.garvimex.review.ReviewRepository
import app.garvimex.ui.review.ReviewRow
import app.garvimex.ui.review.ReviewSheet
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.WheelTimeSheet
import app.garvimex.ui.verify.springClick
import java.time.LocalDate

/**
 * 每日回顾页：几点生成、生成后是否推送、现在生成今天的，以及最近几天的回顾。
 */
@Composable
fun ReviewPage(repo: ReviewRepository, bottomPadding: Dp) {
    val c = Rs.colors
    val state by repo.state.collectAsState()
    val recent by remember(repo) { repo.recent() }.collectAsState(emptyList())
    var pickTime by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf<DailyReview?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = bottomPadding + 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        RsCard {
            Row(Modifier.fillMaxWidth().springClick { pickTime = true }, verticalAlignment = Alignment.CenterVertically) {
                Text("每天几点生成", style = RsType.body, color = c.text, modifier = Modifier.weight(1f))
                Text("%02d:%02d".format(state.dailyAtMinutes / 60, state.dailyAtMinutes % 60), style = RsType.body, color = c.accent)
            }
            Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("生成后发通知", style = RsType.body, color = c.text, modifier = Modifier.weight(1f))
                Toggle(state.pushEnabled, repo::setPushEnabled)
            }
        }
        ActionButton(
            if (state.generating) state.stage ?: "正在生成…" else "现在生成今天的回顾",
            ActionKind.Primary,
            enabled = !state.generating,
        ) { repo.generateNow(LocalDate.now()) }
        state.lastError?.let { Text(it, style = RsType.caption, color = c.critical) }
        if (recent.isNotEmpty()) {
            RsCard(padding = androidx.compose.foundation.layout.PaddingValues(0.dp)) {
                recent.forEach { review -> ReviewRow(review) { open = review } }
            }
        }
    }
    if (pickTime) {
        WheelTimeSheet("每天几点生成回顾", state.dailyAtMinutes, onDismiss = { pickTime = false }) {
            repo.setDailyAt(it)
            pickTime = false
        }
    }
    open?.let { ReviewSheet(it) { open = null } }
}
