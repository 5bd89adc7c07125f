/*
 * Shows a single bottom toast with an undo action, held in shared global state so any code can
 * post one. Calling show() replaces the current message and bumps a counter. Host(), composed by a
 * screen, renders the pill and clears it after three seconds or when the undo label is tapped.
 */
package app.garvimex.ui.today

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick
import kotlinx.coroutines.delay

/**
 * 轻提示条 + 撤销。
 */
internal object UndoBar {
    /**
     * Holds the message text and its undo callback. It is observable, so setting it recomposes
     * Host, and only code in this object can change it.
     */
    var current by mutableStateOf<Pair<String, () -> Unit>?>(null)
        private set

    /**
     * Plain counter, not state, used as a second effect key alongside the message.
     */
    private var serial = 0

    fun show(text: String, undo: () -> Unit) {
        current = text to undo
        serial++
    }

    @Composable
    fun Host(bottomPadding: Dp) {
        val c = Rs.colors
        val item = current

        // 3s 无操作自动收
        LaunchedEffect(item, serial) {
            if (item != null) {
                delay(3000)
                current = null
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .padding(bottom = 20.dp + bottomPadding),
            contentAlignment = Alignment.BottomCenter,
        ) {
            AnimatedVisibility(
                visible = item != null,
                enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
                exit = fadeOut(),
            ) {
                // The content can compose while visible is false and item is null, so this returns
                // early.
                val here = item ?: return@AnimatedVisibility
                Row(
                    Modifier
                        .clip(CircleShape)
                        .background(c.text.copy(alpha = 0.88f))
                        .padding(start = 18.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(here.first, color = c.background, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "撤销",
                        color = c.accent,
                        style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
                        modifier = Modifier
                            .clip(CircleShape)
                            .springClick { here.second(); current = null }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }
    }
}
