package app.garvimex.envsound

/** 全局开关与强度策略 */
data class EnvSoundSettings(
    val enabled: Boolean = false,
    val skip: SkipMode = SkipMode.MarkOnly,
    val media: MediaMode = MediaMode.Keep,
    val tags: Boolean = true,        // 环境声打标
    val specialSounds: Boolean = true, // 特殊声音感应
    val showInSummaries: Boolean = true,
)
