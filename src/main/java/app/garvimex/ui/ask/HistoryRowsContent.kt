/*
 * Draws a conversation history list inside a caller's Column, with one row per AskConversation
 * showing a title, an optional preview and a time, and thin separators between rows. A tap opens
 * that conversation through the repository and then calls onBack. A long press fires haptic
 * feedback and stores the conversation in the caller-owned managing state, and whoever reads that
 * state decides what happens next. The current state holds the open conversation's id, which
 * decides which row gets the accent dot.
 */
package app.garvimex.ui.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.garvimex.ask.AskConversation
import app.garvimex.ask.AskRepository
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType

/**
 * The opt-in is there because combinedClickable is part of the experimental foundation API.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.historyRowsContent(
    list: List<AskConversation>, haptic: HapticFeedback, repo: AskRepository,
    onBack: () -> Unit, c: RsColors,
    managing: MutableState<AskConversation?>,
    current: State<Long?>,
) {
        // Rows are emitted eagerly in list order rather than through a lazy layout, so every
        // conversation is composed at once, and an empty list draws nothing.
        list.forEachIndexed { index, conversation ->
            val interactionSource = remember(conversation.id) { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onLongClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            managing.value = conversation
                        },
                    ) {
                        // openConversation is called before onBack, so the request is issued
                        // before the caller leaves this screen.
                        repo.openConversation(conversation.id)
                        onBack()
                    }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the text column all the width left after the time label, so a
                // long title is cut with an ellipsis instead of pushing the time off the row.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Dot marks the conversation that is currently open
                        if (conversation.id == current.value) {
                            // The 7dp accent circle and its 6dp gap are added only for the
                            // matching row, so other titles start flush left.
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(c.accent),
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(
                            text = conversation.title.ifBlank { "未命名对话" },
                            style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                            color = c.text,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The preview text and its 3dp spacer are both skipped when the preview is
                    // blank, so such rows are shorter than the others.
                    if (conversation.preview.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = conversation.preview,
                            style = RsType.caption,
                            color = c.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // The label text comes from historyTime applied to updatedAt, and the 2dp top
                // padding shifts it down within the top-aligned row.
                Text(
                    text = historyTime(conversation.updatedAt),
                    style = RsType.caption,
                    color = c.textTertiary,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // A separator follows every row except the last, so three conversations get two
            // separators. Its 16dp start inset matches the rows' horizontal padding.
            if (index != list.lastIndex) {
                Box(
                    Modifier
                        .padding(start = 16.dp)
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(c.separator)
                )
            }
        }
}
