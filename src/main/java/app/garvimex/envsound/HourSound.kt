package app.garvimex.envsound

/** 一小时的"声音气味" */
data class HourSound(
    val hour: Int,
    val tag: EnvTag?,                    // 该小时最主导的环境声
    val sounds: Set<SpecialSound>,       // 该小时出现过的特殊声音
    val speechMinutes: Int,              // 约说话分钟
    val tagMs: Map<EnvTag, Long> = emptyMap(), // 该小时各环境声占时
)
