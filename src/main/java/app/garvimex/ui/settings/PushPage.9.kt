package app.garvimex.ui.settings

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.push.PushKind
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

@Composable
private fun Choice(text: String, on: Boolean, onClick: () -> Unit) {
    val c = Rs.colors
    // Only the background uses the stiffer spring; the text colour uses the default spec, so the
    // two may finish at different times.
    val bg by animateColorAsState(if (on) c.accent else c.card, spring(stiffness = 400f), label = "pushChoice")
    val fg by animateColorAsState(if (on) Color.White else c.textSecondary, label = "pushChoiceFg")
    Text(
        text, style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = fg,
        modifier = Modifier.springClick(onClick = onClick).clip(CircleShape).background(bg)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

@Composable
private fun Switch(on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    val track by animateColorAsState(if (on) c.accent else c.separator, label = "track")
    // The track is 50dp wide with 2dp padding per side, leaving 46dp, so a 20dp offset puts the
    // 26dp knob flush right (20 + 26 = 46).
    val knob by animateDpAsState(if (on) 20.dp else 0.dp, spring(0.65f, 1500f), label = "knob")
    // The click reports the inverse of `on` and keeps no state of its own, so the switch only
    // moves once the caller passes the new value back.
    Box(
        Modifier
            .size(width = 50.dp, height = 30.dp).clip(CircleShape).background(track)
            .springClick(onClick = { onChange(!on) })
            .padding(2.dp),
    ) {
        Box(Modifier.offset(x = knob).size(26.dp).clip(CircleShape).background(Color.White))
    }
}

// Short display name for a push kind.
private fun shortName(k: PushKind): String = when (k) {
    // Kinds without a short name here fall through to their full title.
    PushKind.WeCom -> "企业微信"
    PushKind.Feishu -> "飞书"
    PushKind.DingTalk -> "钉钉"
    PushKind.MarkdownFolder -> "坚果云同步"
    PushKind.Webhook -> "自定义接口"
    else -> k.title
}
