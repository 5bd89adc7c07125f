package app.garvimex.capture

/** Capture stays paused until [until]; [ruleName] names the quiet rule that set that end, if any. */
data class CapturePausePlan(val until: Long, val ruleName: String?)
