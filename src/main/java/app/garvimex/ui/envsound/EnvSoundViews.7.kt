package app.garvimex.ui.envsound

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.envsound.HourSound
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick
import java.time.LocalDate

// Pill-shaped selector; the selected option gets an animated card background.
@Composable
private fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val c = Rs.colors
    Row(
        Modifier
            .clip(CircleShape)
            .background(c.separator.copy(alpha = if (c.isDark) 1f else 0.7f))
            .padding(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { i, label ->
            val active = i == selected
            // Fading to a transparent copy of the card color animates only alpha, so the
            // unselected background blends out without a hue shift.
            val bg by animateColorAsState(if (active) c.card else c.card.copy(0f), label = "seg")
            Box(
                Modifier.clip(CircleShape).background(bg)
                    .springClick { onSelect(i) }.padding(horizontal = 16.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(label, style = RsType.subhead,
                    color = if (active) c.text else c.textSecondary)
            }
        }
    }
}

/**
 * The hour-cell sound map for one day — empty unless env sound is enabled and its
 * `showInSummaries` setting is on.
 */
@Composable
fun rememberHourSounds(date: LocalDate): Map<Int, HourSound> {
    // Not ready — no hour-color map. Checked before touching `AppGraph.envSound`.
    if (!AppGraph.isEnvSoundReady) return emptyMap()
    val envSound = AppGraph.envSound
    val settings by envSound.settings.collectAsState()
    // Keyed on date so the hourly flow is rebuilt only when the day changes, not on every
    // recomposition. Until its first emission the list is empty, so the map starts empty.
    val sounds by remember(date) { envSound.hourly(date) }.collectAsState(emptyList())
    if (settings.enabled && settings.showInSummaries) {
        // associateBy keeps the last entry for a repeated hour. Remembered on the list so the map
        // is rebuilt only when a new list arrives.
        return remember(sounds) { sounds.associateBy { it.hour } }
    }
    return emptyMap()
}
