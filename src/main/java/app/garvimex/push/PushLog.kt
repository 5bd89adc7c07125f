package app.garvimex.push

/** The record of one push attempt. */
data class PushLog(
    val id: Long,
    val channelId: Long,
    val channelName: String,
    val at: Long,
    val topic: PushTopic?,
    val title: String,
    val ok: Boolean,
    val error: String?,
)
