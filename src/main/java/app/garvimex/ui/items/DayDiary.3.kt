package app.garvimex.ui.items

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick
import java.time.LocalDate

// ═══════════════════════════════════════════════════════════════════════════
//  1 · DAY DIARY
//     · "MEINE LISTEN" pully header + month calendar with segmented dot legend
//     · exact date section headers (FREITAG, 18. JULI) + Streak/Start badges
//     · per-section artwork + title rows (no nav titles) + fade-block pauses
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun NavArrow(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = Rs.colors
    // Keyed on enabled and onClick so the wrapper is rebuilt when either changes; a disabled arrow
    // still receives taps but drops them.
    val handle = remember(enabled, onClick) {
        {
            if (enabled) {
                onClick()
            }
        }
    }
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(CircleShape)
            .springClick(handle),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = RsType.title,
            color = if (enabled) colors.textSecondary else colors.separator,
        )
    }
}

@Composable
private fun DayCell(
    date: LocalDate,
    label: String?,
    selected: Boolean,
    today: Boolean,
    active: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Rs.colors
    // Fading to the accent at zero alpha, not to Color.Transparent, keeps the hue fixed so only
    // opacity animates between unselected and selected.
    val bg by animateColorAsState(
        if (selected) colors.accent else colors.accent.copy(alpha = 0f),
        spring(stiffness = 400f),
        label = "dayBg",
    )
    // Order sets precedence: selection beats disabled and today, and disabled beats today, so a
    // disabled today shows the separator color.
    val numFg = when {
        selected -> Color.White
        !enabled -> colors.separator
        today -> colors.accent
        else -> colors.text
    }
    val handle = remember(enabled, onClick) {
        {
            // Taps on disabled days are ignored.
            if (enabled) {
                onClick()
            }
        }
    }
    // Disabled days are dimmed as a whole on top of their separator-colored number.
    Column(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.6f)
            .springClick(handle)
            .padding(vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Without a label neither the caption nor its spacer is emitted, so such cells are shorter
        // than labelled ones.
        if (label != null) {
            Text(
                text = label,
                style = RsType.caption,
                color = if (today && !selected) colors.accent else colors.textTertiary,
            )
            Spacer(Modifier.height(4.dp))
        }
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                style = RsType.body.copy(
                    fontWeight = if (selected || today) FontWeight.SemiBold else FontWeight.Normal,
                ),
                color = numFg,
            )
        }
        Spacer(Modifier.height(3.dp))
        // The dot is always laid out and only made transparent, so every cell keeps the same
        // height whether or not the day is active.
        Box(
            modifier = Modifier
                .size(4.dp)
                .clip(CircleShape)
                .background(if (active && !selected) colors.accent.copy(alpha = 0.7f) else Color.Transparent),
        )
    }
}

/**  ───────────── shared building blocks ───────────── */

private fun LazyListScope.itemWith(
    list: MutableList<Any?>?,
    key: Any?,
    content: @Composable LazyItemScope.() -> Unit,
) {
    // Records the key (when a collector is given) before emitting the item.
    list?.add(key)
    // A null key is passed through unchanged, so the item falls back to position-based identity.
    item(key, content = content)
}
