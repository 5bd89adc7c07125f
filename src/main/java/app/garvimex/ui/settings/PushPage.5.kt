package app.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.push.PushChannel
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

// Row that displays one push channel, with its colored badge, name,
// subscription summary and on/off switch.
@Composable
private fun ChannelRow(
    channel: PushChannel,
    onToggle: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    val c = Rs.colors
    Row(
        Modifier
            .fillMaxWidth()
            .springClick(onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge draws the kind's color at 14% alpha behind the same color at full strength,
        // and shows only the first character of the kind title. An empty title leaves the badge
        // blank.
        Box(
            Modifier.size(40.dp)
                .clip(CircleShape)
                .background(kindColor(channel.kind).copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { Text(channel.kind.title.take(1), style = RsType.headline, color = kindColor(channel.kind)) }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column all width left after the badge and switch, so a long name or
        // summary is cut with an ellipsis instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(
                channel.name,
                color = c.text,
                style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subscriptionLine(channel.subscription),
                color = c.textSecondary,
                style = RsType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Tapping anywhere else on the row opens the channel; enabled state is only changed
        // through onToggle.
        Switch(channel.enabled, onToggle)
    }
}
