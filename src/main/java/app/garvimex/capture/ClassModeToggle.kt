/*
 * Shared logic for the tile and the receiver. toggle stops Class mode when it is on, starts it for
 * DEFAULT_MINUTES when speaker separation is enabled, and otherwise does nothing. subtitle
 * produces the matching tile text. Both fall back early while asrSpeed is not ready.
 */
package app.garvimex.capture

import app.garvimex.AppGraph
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Shared Class mode toggle for the tile and the receiver. */
object ClassModeToggle {
    const val DEFAULT_MINUTES = 120

    fun toggle() {
        if (!AppGraph.isAsrSpeedReady) return
        val current = AppGraph.asrSpeed.classMode.value
        when {
            current.enabled -> AppGraph.asrSpeed.stopClassMode()
            AppGraph.asrSpeed.separateSpeakers.value -> AppGraph.asrSpeed.startClassMode(DEFAULT_MINUTES)
            // Without speaker separation the toggle does nothing.
            else -> Unit
        }
    }

    /**
     * Picks one of four texts: not ready or separation off, mode off, on with no end time, or else
     * the end time in the device's zone as H:mm, e.g. 9:30 or 14:05.
     */
    fun subtitle(): String {
        if (!AppGraph.isAsrSpeedReady || !AppGraph.asrSpeed.separateSpeakers.value) return "已关区分说话人"
        val classMode = AppGraph.asrSpeed.classMode.value
        val endsAt = classMode.endsAtMillis
        return when {
            !classMode.enabled -> "点一下开 2 小时"
            endsAt == null -> "手动结束前一直开"
            else -> "到 ${Instant.ofEpochMilli(endsAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("H:mm"))}"
        }
    }
}
