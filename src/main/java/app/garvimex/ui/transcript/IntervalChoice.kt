package app.garvimex.ui.transcript

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import app.garvimex.ui.verify.Pill
import androidx.compose.ui.unit.dp

/** The usual run intervals; under an hour they read in minutes, else in whole hours. */
private val INTERVALS = listOf(15, 30, 60, 120, 240)

/** 多久跑一次：几档常用间隔，当前的一档填色。 */
@Composable
fun IntervalChoice(minutes: Int, setMinutes: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        INTERVALS.forEach { m ->
            Pill(if (m < 60) "$m 分钟" else "${m / 60} 小时", filled = m == minutes) { setMinutes(m) }
        }
    }
}
