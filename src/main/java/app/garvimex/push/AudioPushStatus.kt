package app.garvimex.push

/** 把音频推出去的运行状况。 */
data class AudioPushStatus(
    val uploaded: Int,
    val pending: Int,
    val bytesThisMonth: Long,
    val monthlyEstimateBytes: Long?,
    val lastAt: Long?,
    val lastError: String?,
)
