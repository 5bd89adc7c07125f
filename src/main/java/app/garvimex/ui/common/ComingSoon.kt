/*
 * Draws a full-screen placeholder page for an unfinished feature: the caller's title sits at the
 * top, and after a fixed gap a centered block shows a fixed status line above the caller's note.
 */
package app.garvimex.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/**
 * 顶部大标题 + 一行"正在开发"提示，下面居中显示说明文字。
 */
@Composable
fun ComingSoon(title: String, note: String) {
    val c = Rs.colors
    // The background is drawn before the safe-drawing inset padding, so the color reaches behind
    // system bars and cutouts while the text stays clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        Text(text = title, color = c.text, style = RsType.largeTitle)
        // A fixed 120dp gap is used instead of vertical centering, so the message block always
        // sits the same distance below the title.
        Spacer(Modifier.height(120.dp))
        // fillMaxWidth is what lets CenterHorizontally center the text across the whole page
        // rather than within the column's own width.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "正在开发", color = c.textSecondary, style = RsType.headline)
            Text(
                text = note,
                color = c.textTertiary,
                style = RsType.subhead,
                textAlign = TextAlign.Center,
            )
        }
    }
}
