package app.garvimex.ui.items

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.review.DailyReview
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.springClick

@Composable
private fun OrderToggle(newestFirst: Boolean, onToggle: () -> Unit) {
    val c = Rs.colors
    // Turns the "↓" glyph by 180° when newest-first, so it points up; the spring animates each
    // change of order instead of flipping it at once.
    val chev by animateFloatAsState(if (newestFirst) 180f else 0f, spring(stiffness = 400f), label = "order")
    Row(
        Modifier.clip(CircleShape).background(c.card).springClick(onToggle)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("↓", color = c.accent, style = RsType.Subhead.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.rotate(chev))
        Spacer(Modifier.width(4.dp))
        Text(
            if (newestFirst) "新的在上" else "早的在上", color = c.textSecondary,
            style = RsType.Caption.copy(fontWeight = FontWeight.Medium),
        )
    }
}

@Composable
private fun SectionTitle(title: String, trailing: String?) {
    val c = Rs.colors
    // Bottom alignment lines up the bottom edges of the larger headline and the smaller caption.
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom) {
        Text(title, color = c.text, style = RsType.Headline)
        // The weighted spacer pushes the trailing text to the end of the row; when trailing is
        // null, the title stands alone.
        Spacer(Modifier.weight(1f))
        trailing?.let { Text(it, color = c.textTertiary, style = RsType.Caption) }
    }
}

@Composable
private fun GroupLabel(name: String, n: Int) {
    val c = Rs.colors
    Text("$name · $n", color = c.textTertiary,
        style = RsType.Caption.copy(fontWeight = FontWeight.Medium),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 2.dp))
}

@Composable
private fun ReviewLead(review: DailyReview, generating: Boolean, info: ReviewInfo, onOpen: () -> Unit, onGenerate: () -> Unit) {
    val c = Rs.colors
    // Prefer the first line of the one-line summary section, falling back to the brief.
    val lead = review.sections.firstOrNull { it.title == "一句话" }?.lines?.firstOrNull() ?: review.brief
    // Keyed on generatedAt, so reveal goes back to false each time a new review is generated, but
    // keeps its value across recompositions of the same review.
    val reveal = remember(review.generatedAt) { mutableStateOf(false) }
    RsCard(modifier = Modifier.springClick(onOpen), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        containerColor = c.accentSoft) {
        ReviewLeadContent(c, lead, generating, info, review, onGenerate, reveal, this)
    }
}
