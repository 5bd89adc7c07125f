package app.garvimex.yuban

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/** A list section heading with the number of rows under it, e.g. "待你确认 2". */
@Composable
fun SectionLabel(title: String, count: Int) {
    val c = Rs.colors
    Row(Modifier.padding(start = 18.dp, end = 18.dp, top = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = RsType.section, color = c.textSecondary)
        Spacer(Modifier.width(6.dp))
        Text("$count", style = RsType.caption, color = c.textTertiary)
    }
}
