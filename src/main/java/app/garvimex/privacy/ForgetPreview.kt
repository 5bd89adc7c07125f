package app.garvimex.privacy

/** 遗忘前预览：将清除多少段、多长音频。 */
data class ForgetPreview(
    val segments: Int,
    val audioMillis: Long,
)
