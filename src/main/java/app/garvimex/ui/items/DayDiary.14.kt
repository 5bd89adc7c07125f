package app.garvimex.ui.items

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.diary.DiaryRepository
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

/** Cloud-sync row of the export sheet: description on the left, on/off switch on the right. */
@Composable
private fun ColumnScope.exportSheetSyncDescription(
    c: app.garvimex.ui.theme.RsColors,
    repo: DiaryRepository,
    cloud: State<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the text column all width the switch leaves, keeping the switch at the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text("每晚同步到坚果云", color = c.text, style = RsType.body)
            Text("备份时顺带上传到坚果云\u201cGarvimex-Diary\u201d文件夹，一天一个文件，不含原话", color = c.textSecondary, style = RsType.caption)
        }
        // Remembered with repo as key, so the same callback instance is passed on every
        // recomposition and rebuilt only when repo changes.
        Switch(cloud.value, remember(repo) { { repo.setCloudSync(it) } })
    }
}

/** Selectable option chip used in the export / cloud form. */
@Composable
private fun Choice(text: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Rs.colors
    // Only the background uses a stiffness-400 spring, so fill and text colour can settle at
    // different times.
    val bg by animateColorAsState(
        if (on) c.accent else c.background,
        spring(stiffness = 400f), label = "choice",
    )
    val fg by animateColorAsState(if (on) Color.White else c.textSecondary, label = "choiceFg")
    // Clip comes before background so the fill is circular, and springClick before padding so the
    // padded area is clickable.
    Box(modifier.clip(CircleShape).background(bg).springClick(onClick).padding(vertical = 9.dp),
        contentAlignment = Alignment.Center) {
        Text(text, color = fg, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
    }
}
