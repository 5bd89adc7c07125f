package app.garvimex.recordings

/** 打包任务的状态。[Running] 携带实时进度。 */
sealed interface RecordingPackState {
    /** 进行中：[fraction] 为整体进度，[done]/[total] 为已处理数与总数。 */
    data class Running(val fraction: Float, val done: Int, val total: Int) : RecordingPackState

    /** 打包完成。 */
    data class Done(val name: String, val bytes: Long, val segments: Int) : RecordingPackState

    /** 打包失败；[message] 为失败说明。 */
    data class Failed(val message: String) : RecordingPackState

    /** 任务已取消。 */
    data object Cancelled : RecordingPackState
}
