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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.push.PushLog
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.formatStamp
import kotlin.collections.listOfNotNull

// A single row summarising one push log entry: a status dot, the title,
// a line with channel, topic and outcome, and a timestamp.
@Composable
private fun LogRow(log: PushLog) {
    val c = Rs.colors
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 11.dp),
    ) {
        // The row aligns to the top, so this offset keeps the dot beside the title's first line.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(7.dp)
                .clip(CircleShape)
                .background(if (log.ok) c.good else c.critical),
        )
        Spacer(Modifier.width(10.dp))
        // Weight gives the text column only the width left after the timestamp, so long titles are
        // cut with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                log.title,
                style = RsType.subhead,
                color = c.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // listOfNotNull drops a missing channel or topic, so no empty segment or doubled
            // separator appears. The outcome part is never null, because a failed log with no
            // error falls back to fixed text.
            Text(
                listOfNotNull(log.channelName, log.topic?.title, if (log.ok) "已送达" else (log.error ?: "没发出去"))
                    .joinToString(" · "),
                style = RsType.caption,
                color = if (log.ok) c.textTertiary else c.critical,
                maxLines = 3,
            )
        }
        Text(formatStamp(log.at), style = RsType.caption, color = c.textTertiary)
    }
}
