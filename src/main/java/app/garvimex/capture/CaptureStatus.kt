package app.garvimex.capture

/** The engine's current state. */
data class CaptureStatus(
    val state: CaptureState,
    val since: Long,
    val pausedUntil: Long? = null,
    val sourceName: String = "手机麦克风",
    val level: Float = 0f,
    val busyDetail: String? = null,
    val quietName: String? = null,
)
