package app.garvimex.envsound

/**
 * What to do with segments where media (video, music, broadcast) plays; title is the user-facing
 * label and declaration order fixes each ordinal.
 */
enum class MediaMode(val title: String) {
    Keep("照常转写"),
    MarkMedia("只标记"),
    SkipTranscribe("不转写"),
}
