package app.garvimex.voiceprint

/** A single transcript line attributed to a person. */
data class PersonLine(
    val lineId: Long,
    val text: String,
    val startAt: Long,
    val endAt: Long,
    /** True when this assignment is a manual (user-confirmed) override. */
    val manual: Boolean,
    /** Backlink: this manual line is the source of one of the person's samples. */
    val inVoiceprint: Boolean,
)
