package app.garvimex.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import app.garvimex.push.AudioPushStatus
import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannelStatus
import app.garvimex.push.PushChannels
import app.garvimex.push.PushFormat
import app.garvimex.push.PushKind
import app.garvimex.push.PushLog
import app.garvimex.push.PushSubscription
import app.garvimex.push.PushTopic
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

private fun logsOf(state: State<List<PushLog>>): List<PushLog> = state.value

private fun audioStatusOf(state: State<AudioPushStatus>): AudioPushStatus = state.value

/**
 * Color.value is the packed ULong that encodes both colour space and components. It is not a
 * Color, and not an ARGB Int.
 */
private fun choiceColorB(state: State<Color>) = state.value.value

private fun textOf(state: State<String>): String = state.value

private fun setKind(state: MutableState<PushKind>, kind: PushKind) { state.value = kind }

private fun kindTileColor(state: State<Color>) = state.value.value

private fun setTextValue(state: MutableState<String>, s: String) { state.value = s }

/**
 * Dp.value is the raw Float in dp units. For example, 48.dp gives 48f, not a pixel count.
 */
private fun switchSize(state: State<Dp>) = state.value.value

private fun setFormat(state: MutableState<PushFormat>, format: PushFormat) { state.value = format }

private fun switchTrackColor(state: State<Color>) = state.value.value

/**
 * The whole set is replaced because adding to a set in place would not notify readers. Assigning
 * an equal set does not trigger recomposition either.
 */
private fun setTopics(state: MutableState<Set<PushTopic>>, set: Set<PushTopic>) { state.value = set }

private fun channelsOf(state: State<List<PushChannel>>): List<PushChannel> = state.value

private fun choiceColorA(state: State<Color>) = state.value.value

private fun setChannel(state: MutableState<PushChannel>, channel: PushChannel) { state.value = channel }

private fun statusOf(state: State<PushChannelStatus>): PushChannelStatus = state.value

private fun setSubscription(state: MutableState<PushSubscription>, subscription: PushSubscription) { state.value = subscription }

private fun setResult(state: MutableState<Result<String>>, result: Result<String>) { state.value = result }

@Composable
private fun ToggleRow(title: String, desc: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the text column take all leftover width, which keeps the Switch pinned
        // to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = RsType.body, color = c.text)
            Text(desc, style = RsType.caption, color = c.textSecondary)
        }
        Switch(on, onChange)
    }
}
