package app.garvimex.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannels
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill

private fun requestExactAlarmPermission(
    context: Context,
) {
    // Any failure to launch, such as ActivityNotFoundException where no settings screen handles
    // this action, is swallowed with no feedback to the user.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, where
        // startActivity would otherwise throw.
        context.startActivity(Intent(
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

private fun requestIgnoreBatteryOptimizations(
    context: Context,
) {
    // Launch failures are swallowed here too, so an unhandled action simply does nothing.
    runCatching {
        context.startActivity(Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
private fun LazyItemScope.channelCountHeader(
    colors: RsColors,
    channels: State<List<PushChannel>>,
    showAdd: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the spare width so the Pill sits at the row's end.
        Text(
            "通道 · ${channels.value.size}",
            color = colors.textSecondary,
            style = RsType.section,
            modifier = Modifier.weight(1f),
        )
        // The button is tinted only while there are no channels, to draw attention to adding the
        // first one.
        Pill("添加通道", onClick = { showAdd.value = true }, tint = channels.value.isEmpty())
    }
}

@Composable
private fun ColumnScope.channelList(
    channels: State<List<PushChannel>>,
    channelStore: PushChannels,
    colors: RsColors,
    pendingDelete: MutableState<PushChannel?>,
) {
    // A tap only records the channel in pendingDelete; nothing is removed in this function.
    channels.value.forEachIndexed { idx, channel ->
        ChannelRow(
            channel = channel,
            onToggle = { on ->
                channelStore.setEnabled(channel.id, on)
            },
            onClick = { pendingDelete.value = channel },
        )
        // Separator between rows, none after the last one
        if (idx != channels.value.lastIndex) {
            Box(
                Modifier
                    .padding(start = 68.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colors.separator),
            )
        }
    }
}
