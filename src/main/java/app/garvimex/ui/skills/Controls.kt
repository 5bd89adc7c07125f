package app.garvimex.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

// Small controls shared by the settings pages and sheets.

/** One row of equal-width choices; the [selected] index is filled with the accent colour. */
@Composable
fun Segments(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val c = Rs.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.background).padding(3.dp),
    ) {
        options.forEachIndexed { index, label ->
            val on = index == selected
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (on) c.accent else Color.Transparent)
                    .springClick { onSelect(index) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label, style = RsType.subhead, textAlign = TextAlign.Center,
                    color = if (on) Color.White else c.textSecondary,
                )
            }
        }
    }
}

/** An on/off switch in the accent colour; it keeps no state, the caller passes the new value back. */
@Composable
fun Toggle(on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    Switch(
        checked = on,
        onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedTrackColor = c.accent,
            checkedThumbColor = Color.White,
            uncheckedTrackColor = c.separator,
            uncheckedBorderColor = c.separator,
        ),
    )
}

/** Heading above a group of rows in a list. */
@Composable
fun GroupTitle(text: String) {
    Text(
        text, style = RsType.section, color = Rs.colors.textSecondary,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 2.dp),
    )
}
