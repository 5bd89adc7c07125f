/*
 * Shows which system settings strong reminders rely on, both as a full sheet and as a one-line
 * hint. Each composable keeps a tick counter that is bumped on every ON_RESUME and used as the
 * remember key. That way StrongSetup is queried again only after the app returns to the
 * foreground, such as coming back from system settings, and not on every recomposition. The sheet
 * draws one row per item, with the status dot and action chosen by the item's three-valued ok. Its
 * actions call the item's open(ctx), while the hint hands its click to onOpen.
 */
package app.garvimex.ui.items

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.garvimex.push.StrongSetup
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.springClick

/**
 * 强提醒需要的系统设置清单：能读到的显示开/关，读不到的（ok == null）显示「?」，
 * 让用户点进去自己确认。
 */
@Composable
fun StrongSetupSheet(onDismiss: () -> Unit) {
    val colors = Rs.colors
    val ctx = LocalContext.current
    // 每次回到前台都重算一次，从系统设置回来就能看到新状态
    var tick by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { tick++ }
    // Keyed on tick, so the item list is rebuilt once per resume and reused across the
    // recompositions in between.
    val items = remember(tick) { StrongSetup.items(ctx) }
    // Only an exact false counts, so unknown (null) items never add to missing. For oks [true,
    // null, false] missing is 1 and the subtitle names one item; for [true, null] missing is 0 and
    // the all-good subtitle asks the user to confirm the rest.
    val missing = items.count { it.ok == false }

    RsSheet(
        title = "强提醒需要打开的功能",
        subtitle = if (missing == 0) "能查到的都开好了；标“请确认”的，各家手机放在自己的设置里，点进去看一眼。"
        else "还有 $missing 项没打开，强提醒可能不响、不弹出。点“去打开”，开好回来会自动打勾。",
        onDismiss = onDismiss,
    ) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.background),
        ) {
            // The index is needed only to leave out the separator after the final row.
            items.forEachIndexed { i, it ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StatusDot(it.ok)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(it.title, style = RsType.body, color = colors.text)
                        Spacer(Modifier.height(2.dp))
                        Text(it.why, style = RsType.caption, color = colors.textSecondary)
                    }
                    Spacer(Modifier.width(10.dp))
                    // The when covers true, false and null, so every row ends with exactly one of
                    // the on label, the strong button or the soft button.
                    when (it.ok) {
                        true -> Text("已开", style = RsType.caption.copy(fontWeight = FontWeight.Medium), color = colors.good)
                        false -> {
                            // Keyed on the item and context, so springClick receives the same
                            // lambda instance until the list is re-read on a later resume.
                            val open = remember(it, ctx) { { it.open(ctx) } }
                            Text(
                                "去打开",
                                style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
                                color = Color.White,
                                modifier = Modifier.clip(CircleShape).background(colors.accent).springClick(open)
                                    .padding(horizontal = 14.dp, vertical = 7.dp))
                        }
                        null -> {
                            val open = remember(it, ctx) { { it.open(ctx) } }
                            Text(
                                "去看看",
                                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                                color = colors.accent,
                                modifier = Modifier.clip(CircleShape).background(colors.accentSoft).springClick(open)
                                    .padding(horizontal = 14.dp, vertical = 7.dp))
                        }
                    }
                }
                // The start padding of 50dp equals the 16dp row padding plus the 22dp dot plus the
                // 12dp spacer. This lines the separator up with the text column instead of the
                // dot.
                if (i != items.lastIndex) {
                    Box(Modifier.padding(start = 50.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
                }
            }
        }
        // The footnote sits outside the rounded list, so it appears below it regardless of how
        // many items there are.
        Text(
            "强提醒会用系统闹钟铃声，音量跟着闹钟音量走；勿扰模式下也会响。",
            style = RsType.caption, color = colors.textTertiary,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}

@Composable
private fun StatusDot(ok: Boolean?) {
    val colors = Rs.colors
    when (ok) {
        true -> Box(
            Modifier.size(22.dp).clip(CircleShape).background(colors.good),
            contentAlignment = Alignment.Center,
        ) { Text("✓", color = Color.White, style = RsType.caption.copy(fontWeight = FontWeight.Bold)) }
        false -> Box(
            Modifier.size(22.dp).clip(CircleShape).border(2.dp, colors.accent, CircleShape),
        )
        null -> Box(
            Modifier.size(22.dp).clip(CircleShape).background(colors.separator),
            contentAlignment = Alignment.Center,
        ) { Text("?", color = colors.textSecondary, style = RsType.caption.copy(fontWeight = FontWeight.Bold)) }
    }
}

/**
 * 仅当还有设置没打开时出现的一行提示，点击交给 onOpen。
 */
@Composable
fun StrongSetupHint(onOpen: () -> Unit) {
    val colors = Rs.colors
    val ctx = LocalContext.current
    var tick by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { tick++ }
    // The count comes from StrongSetup.missing rather than from items, and it is re-read only when
    // tick changes.
    val missing = remember(tick) { StrongSetup.missing(ctx) }
    // Returning early emits no UI, but the remembered tick and the resume effect are already
    // registered. A later resume can therefore bring the hint back once missing becomes nonzero.
    if (missing == 0) return
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .springClick(onOpen)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the message take the leftover width, which keeps the trailing link pinned
        // to the right edge.
        Text("还有 $missing 项设置没打开，可能响不了",
            style = RsType.caption, color = colors.warning, modifier = Modifier.weight(1f))
        Text("去设置 ›", style = RsType.caption.copy(fontWeight = FontWeight.Medium), color = colors.accent)
    }
}
