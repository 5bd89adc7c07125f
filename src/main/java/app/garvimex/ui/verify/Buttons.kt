/*
 * Draws a rounded action button whose colors come from a style enum and the theme palette, and a
 * row of pills for choosing the theme mode. The button combines enabled and loading into one flag
 * that gates clicks, while dimming depends only on enabled. The picker builds one pill per
 * ThemeMode entry and passes the tapped entry to its callback.
 */
package app.garvimex.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.theme.ThemeMode

enum class RsButtonStyle { Primary, Destructive }

/**
 * A compact button with an optional leading icon. While [loading] a spinner replaces the icon;
 * clicks do nothing when disabled or loading. [block] stretches it to the full width.
 */
@Composable
fun RsButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: RsButtonStyle = RsButtonStyle.Primary,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    block: Boolean = false,
    loading: Boolean = false,
) {
    val c = Rs.colors
    // Primary puts white on the accent color; Destructive uses the critical color for content over
    // a copy of it at 10% alpha.
    val (bg, fg) = when (style) {
        RsButtonStyle.Primary -> c.accent to Color.White
        RsButtonStyle.Destructive -> c.critical.copy(alpha = 0.1f) to c.critical
    }
    // Loading blocks clicks but does not dim the button, since the dimming below checks only
    // enabled.
    val active = enabled && !loading
    Row(
        modifier = modifier
            .then(if (block) Modifier.fillMaxWidth() else Modifier)
            .springClick { if (active) onClick() }
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) bg else bg.copy(alpha = bg.alpha * 0.5f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner wins over the icon and shows even when no icon was given; both are 16dp.
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = fg, strokeWidth = 2.dp)
        } else if (leadingIcon != null) {
            Icon(leadingIcon, null, tint = fg, modifier = Modifier.size(16.dp))
        }
        Text(text, color = if (enabled) fg else fg.copy(alpha = 0.5f), style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold))
    }
}

/** Three small pills to pick the theme: follow the system, day or night. */
@Composable
fun ThemeModePill(mode: ThemeMode, onChange: (ThemeMode) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The when below is an expression over an enum, so a new ThemeMode entry will not compile
        // until it gets a label.
        ThemeMode.entries.forEach { m ->
            val label = when (m) {
                ThemeMode.System -> "自动"
                ThemeMode.Light -> "日"
                ThemeMode.Dark -> "夜"
            }
            // Only the entry equal to the current mode is filled; tapping the already selected
            // pill still calls onChange.
            Pill(label, filled = m == mode) { onChange(m) }
        }
    }
}
