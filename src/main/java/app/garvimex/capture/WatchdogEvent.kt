package app.garvimex.capture

/** One row of the capture watchdog log, with the battery state when it happened. */
data class WatchdogEvent(
    val at: Long,
    val type: WatchdogEventType,
    val detail: String?,
    val batteryPercent: Int?,
    val charging: Boolean?,
)

/** Stored by name in the event table; rows with other names are skipped when read. */
enum class WatchdogEventType { ServiceStarted, Killed, Recovered, Paused, Resumed, MicBusy, MicReleased, InputSwitched }
