package app.garvimex.envsound

/** 最简快照：事件 → 它的标签与特殊声音 */
data class EventSounds(
    val eventId: Long,
    val tags: Set<EnvTag>,
    val sounds: Set<SpecialSound>,
    val media: Boolean,
)
