package app.garvimex.ui.envsound

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.garvimex.envsound.EnvSoundSettings
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

// Card content of EnvSoundPage: three switches, each storing a changed copy of the current settings.
@Composable
private fun ColumnScope.EnvSoundSwitches(state: State<EnvSoundSettings>, set: (EnvSoundSettings) -> Unit) {
    // Each copy changes one field and keeps the other two as they were.
    val settings by state
    SwitchRow(
        "记下环境",
        "雨、键盘声、宠物、流水、家电、脚步、闹钟、音乐、附近有车流",
        settings.tags,
        { set(settings.copy(tags = it)) },
    )
    Spacer(Modifier.height(16.dp))
    SwitchRow(
        "记下对话中的特别声音",
        "婴儿哭声、敲门、狗叫、警笛；只记录，不提醒",
        settings.specialSounds,
        { set(settings.copy(specialSounds = it)) },
    )
    Spacer(Modifier.height(16.dp))
    SwitchRow(
        "在卡片和回顾里显示",
        "关掉后照常记录，只是不显示",
        settings.showInSummaries,
        { set(settings.copy(showInSummaries = it)) },
    )
}

@Composable
private fun SwitchRow(title: String, description: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = RsType.body, color = c.text)
            Text(description, style = RsType.caption, color = c.textSecondary)
        }
        Spacer(Modifier.width(12.dp))
        // Animated custom toggle.
        val track by animateColorAsState(if (on) c.accent else c.separator, label = "track")
        // Travel is 20.dp: the 50.dp track minus 2.dp padding on each side leaves 46.dp, and 46
        // minus the 26.dp knob gives 20. A damping ratio below 1 lets the knob overshoot slightly.
        val knob by animateDpAsState(
            if (on) 20.dp else 0.dp,
            animationSpec = spring(dampingRatio = 0.65f, stiffness = 1500f),
            label = "knob",
        )
        // The padding comes after springClick, so the whole 50 by 30 track takes taps while only
        // the knob is inset. The clip comes before the background so the track draws as a pill.
        Box(
            modifier = Modifier
                .size(width = 50.dp, height = 30.dp)
                .clip(CircleShape)
                .background(track)
                .springClick { onChange(!on) }
                .padding(2.dp),
        ) {
            Box(
                modifier = Modifier
                    .offset(x = knob)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
    }
}
