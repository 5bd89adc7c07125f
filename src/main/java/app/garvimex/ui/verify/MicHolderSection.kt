/*
 * Shows which other recordings hold the microphone right now, as text lines from `MicHolders`,
 * with a button that queries again. The list is a snapshot taken when the section first composes.
 * It changes only when the user taps 再查一次, never on its own.
 */
package app.garvimex.ui.verify

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import app.garvimex.capture.MicHolders
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/** 谁在占用麦克风：列出此刻别的录音（系统不给应用名，只能说用途），点“再查一次”刷新。 */
@Composable
fun MicHolderSection() {
    val c = Rs.colors
    val context = LocalContext.current
    // Keyed on `context`, so a new `MicHolders` is built only when the context changes, not on
    // every recomposition.
    val holders = remember(context) { MicHolders(context) }
    // Assigning `current` from the pill's click is what triggers recomposition with the fresh
    // list.
    var current by remember { mutableStateOf(holders.current()) }

    Section("麦克风占用", trailing = { Pill("再查一次", false, onClick = { current = holders.current() }) }) {
        RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)) {
            if (current.isEmpty()) {
                Text("现在没有别的应用在录音", color = c.textSecondary, style = RsType.body)
            } else {
                current.forEach { Text(it, color = c.text, style = RsType.body, modifier = Modifier.padding(vertical = 2.dp)) }
            }
            Text(
                "别的应用录音时，聆听会让出麦克风并记一条“麦克风被占用”，对方放开后自动接着听。",
                modifier = Modifier.padding(top = 8.dp),
                color = c.textTertiary, style = RsType.caption,
            )
        }
    }
}
