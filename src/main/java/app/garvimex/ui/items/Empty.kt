package app.garvimex.ui.items

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/** The centred note a list shows while it has nothing in it. */
@Composable
fun Empty(text: String) {
    Text(
        text, style = RsType.subhead, color = Rs.colors.textTertiary, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp),
    )
}

/** Small heading above a block of a sheet. */
@Composable
fun SectionLabel(text: String) {
    Text(text, style = RsType.section, color = Rs.colors.textSecondary, modifier = Modifier.padding(start = 4.dp))
}
