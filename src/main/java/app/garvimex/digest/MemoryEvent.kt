package app.garvimex.digest

/** 事件：聚合而成的一件“事”。 */
data class MemoryEvent(
    val id: Long,
    val startAt: Long,
    val endAt: Long,
    val scene: String,
    val title: String,
    val summary: String,
    val points: List<String>,
    val people: List<String>,
    val place: String?,
    val emotion: String?,
    val intensity: Int?,
    val important: Boolean,
    val items: List<MemoryItem>,
    val starred: Boolean = false,
    val starredAt: Long? = null,
    val editedAt: Long? = null,
    val original: EventOriginal? = null,
    // 事件来源
    val sourceKind: String? = null,
    val sourcePath: String? = null,
)
