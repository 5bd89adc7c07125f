package app.garvimex.ui.items

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.review.DailyReview
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.springClick
import java.time.LocalDate

// Content of the review lead card: header, headline, link and the regenerate button.
@Composable
private fun ColumnScope.ReviewLeadContent(
    colors: RsColors,
    headline: String,
    regenerating: Boolean,
    info: ReviewInfo?,
    review: DailyReview,
    onRedoReview: (() -> Unit)?,
    retryConfirm: MutableState<Boolean>,
) {
    // 标题行（当天回顾 · 生成时间）
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("当天回顾", style = RsType.caption.copy(fontWeight = FontWeight.Medium),
            color = colors.accent)
        Text(
            " · ${formatStamp(review.generatedAt)} 生成",
            style = RsType.caption, color = colors.textTertiary,
        )
            }
    Spacer(Modifier.height(6.dp))
    Text(headline, style = RsType.headline.copy(fontWeight = FontWeight.Medium),
        color = colors.text)
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the regenerate button to the row's end.
        Text("查看完整回顾 ›",
            style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
            color = colors.accent, modifier = Modifier.weight(1f,))
        // 重新生成：先点一次确认，再点一次执行
        if (onRedoReview != null) {
            // Regenerating outranks the confirmation prompt, so an armed state is hidden while a
            // run is in progress.
            val label = when {
                regenerating -> "正在生成…"
                retryConfirm.value -> "确定重新生成？"
                else -> "重新生成"
            }
            Text(label,
                style = RsType.caption.copy(fontWeight = FontWeight.Medium),
                color = colors.accent,
                modifier = Modifier
                    .clip(CircleShape).background(colors.card)
                    .springClick {
                        if (!regenerating) {
                            // The first tap only arms the confirmation and the second runs
                            // onRedoReview and disarms it. Taps during regeneration are ignored,
                            // so an armed state survives until generation ends.
                            if (retryConfirm.value) { onRedoReview(); retryConfirm.value = false } else retryConfirm.value = true
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
            
        }
    }
    ReviewNote(regenerating, info)
}

@Composable
private fun ReviewNote(generating: Boolean, info: ReviewInfo?) {
    val colors = Rs.colors
    // While generating, the stage text is shown; otherwise the final note is. A null value hides
    // the line.
    val note: String? = if (generating) info?.stage else info?.note
    AnimatedVisibility(visible = note != null) {
        // AnimatedVisibility can still draw this content during its exit animation after note
        // turns null, so a non-null fallback is needed.
        val effectiveNote = note ?: ""
        // Only a finished note that is not marked soft uses the critical color. A null soft flag
        // counts as not soft.
        val noteColor = if (!generating && info?.soft != true) colors.critical
        else colors.textSecondary
        Text(
            effectiveNote,
            style = RsType.caption, color = noteColor,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

/**
 * Placeholder card with three states: status loading, no material with a recheck button, or
 * generation in progress.
 */
@Composable
private fun MakeReview(date: LocalDate, generating: Boolean, info: ReviewInfo?, onGenerate: () -> Unit) {
    val colors = Rs.colors
    // A null info means the status is still loading, not that material is missing.
    val isMissing = info != null && !info.hasMaterial
    RsCard(color = colors.accentSoft, padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) {
        if (info == null) {
            // 状态未加载：占位
            Text("${date}\n正在查看这天的时间线…",
                style = RsType.callout, color = colors.textSecondary)
        } else if (isMissing) {
            // 缺素材：提示 + 重新检查按钮
            Text("${date}\n这天暂无可复盘的记录",
                style = RsType.callout, color = colors.textSecondary,
                modifier = Modifier.fillMaxWidth(),)
            
            Spacer(Modifier.height(10.dp))
            // 重试按钮
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (generating) "正在加载…" else "重新检查",
                    style = RsType.callout.copy(fontWeight = FontWeight.Medium),
                    color = colors.accent,
                    modifier = Modifier
                        .clip(CircleShape).background(colors.surface)
                        .springClick { if (!generating) onGenerate() }
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                )
                }
        } else {
            // 有素材：提示正在生成
            Text("${date}\n正在生成复盘…",
                style = RsType.callout, color = colors.textSecondary,
                modifier = Modifier.fillMaxWidth(),)
            
        }
    }
}
