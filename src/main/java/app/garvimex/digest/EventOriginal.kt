package app.garvimex.digest

/** 原文里挖出的事项：标题、摘要与要点 */
data class EventOriginal(
    val title: String,
    val summary: String,
    val points: List<String>,
)
