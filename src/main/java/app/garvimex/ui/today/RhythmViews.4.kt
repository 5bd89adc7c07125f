/*
 * Two stateless Today-screen composables: a strip that tells the user how many recordings are
 * waiting to be filed, and a centered empty-state message. ReviewPromptStrip only forwards taps to
 * onReview and onDismiss, so the caller decides whether the strip stays on screen. EmptyToday
 * chooses one of two hint texts from hasCatalogue. Both take colors from Rs.colors, text styles
 * from RsType and spacing from multiples of Rs.gap.
 */
package app.garvimex.ui.today

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

// region ReviewPromptStrip

@Composable
fun ReviewPromptStrip(count: Int, onReview: () -> Unit, onDismiss: () -> Unit) {
    val c = Rs.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = Rs.gap * 2),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Small accent-colored dot that marks the strip as a prompt.
        Box(Modifier.size(8.dp).clip(CircleShape).background(c.accent))
        Spacer(Modifier.width(Rs.gap * 2))
        // weight(1f) gives the text column all leftover width, which keeps the Review button and
        // the dismiss control pinned to the right edge.
        Column(Modifier.weight(1f)) {
            // Plural suffix: count 1 gives "1 recording", while 0 or 3 give "recordings".
            androidx.compose.material3.Text("You've got $count recording${if (count == 1) "" else "s"} ready to file", style = RsType.metadataSemibold, color = c.text)
            androidx.compose.material3.Text("Open review instead of leaving them sitting.", style = RsType.caption, color = c.textTertiary, maxLines = 2)
        }
        androidx.compose.material3.TextButton(
            onClick = onReview,
            colors = androidx.compose.material3.ButtonDefaults.textButtonColors(contentColor = c.accent),
            contentPadding = PaddingValues(horizontal = Rs.gap * 1.5f)
        ) { androidx.compose.material3.Text("Review", style = RsType.metadata) }
        // The × glyph on its own says nothing to screen readers, so the contentDescription gives
        // the 32dp circular tap target its "Dismiss" label.
        Box(
            Modifier.size(32.dp).clip(CircleShape).springClick(onDismiss).semantics { contentDescription = "Dismiss" },
            contentAlignment = Alignment.Center
        ) { androidx.compose.material3.Text("×", color = c.textTertiary) }
    }
}

// endregion

// region EmptyToday

@Composable
fun EmptyToday(hasCatalogue: Boolean, modifier: Modifier = Modifier) {
    val c = Rs.colors
    // Padding is added after the caller's modifier, so the 24dp inset falls inside whatever size
    // the caller sets.
    Box(modifier = modifier.padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            GlyphGrid(size = 28.dp, color = c.textTertiary, animated = true)
            Spacer(Modifier.height(Rs.gap * 1.5f))
            androidx.compose.material3.Text("Nothing here yet", style = RsType.cardTitle, color = c.text)
            Spacer(Modifier.height(Rs.gap * 0.25f))
            // A catalogue already exists, so the hint points to recording another thought and to
            // ambient mode. Otherwise the else branch invites a first recording.
            if (hasCatalogue) {
                androidx.compose.material3.Text(
                    "Tap the mic to record a new thought. Ambient mode starts in Settings.",
                    style = RsType.body,
                    color = c.textSecondary,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            } else {
                androidx.compose.material3.Text(
                    "Tap the mic below to record your first thought.",
                    style = RsType.body,
                    color = c.textSecondary,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
    }
}

// endregion
