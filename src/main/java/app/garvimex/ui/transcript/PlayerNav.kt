/*
 * Holds pending cross-screen requests from the player as Compose state, so screens reading a field
 * recompose when it is set; a null field means nothing is pending.
 */
package app.garvimex.ui.transcript

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.garvimex.digest.MemoryEvent
import java.time.LocalDate

/**
 * 播放器发出的跨屏跳转请求。null = 没有待办。
 */
object PlayerNav {
    /** 要打开原声字幕的那天及位置；null = 没有待办。 */
    var transcriptFocus: Pair<LocalDate, Long>? by mutableStateOf(null)

    var openEvent: MemoryEvent? by mutableStateOf(null)

    var openImport: Long? by mutableStateOf(null)
}
