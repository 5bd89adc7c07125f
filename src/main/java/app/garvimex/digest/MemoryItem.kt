package app.garvimex.digest

/** A memory item (待办 / 约定 / 备忘 / 灵感 / 关键信息 / 决定 / 知识). */
data class MemoryItem(
  val id: Long,
  val eventId: Long?,
  /** 待办 | 约定 | 备忘 | 灵感 | 关键信息 | 决定 | 知识 */
  val category: String,
  /** Sub-kind of the item; may be null. */
  val kind: String?,
  val content: String,
  val dueText: String?,
  /** Epoch millis of the due/scheduled time, null when unknown. */
  val dueAt: Long?,
  val who: String?,
  val status: ItemStatus,
  val sourceLineId: Long?,
  /** Epoch millis the item first appeared. */
  val at: Long = 0,
  /** Epoch millis it was marked 完成; null when not done. */
  val doneAt: Long? = null,
  /** Epoch millis [status] last changed. */
  val statusChangedAt: Long? = null,
  /** 自定义排序键；null = 默认排序。 */
  val sortOrder: Long? = null,
  /** 相似项合并次数；1 即未合并。 */
  val repeats: Int = 1,
  /** 本项被并入的主项 id；null = 未合并/本身即主项。 */
  val mergedInto: Long? = null,
  /** 详情最近被改的时戳；null = 未改。 */
  val editedAt: Long? = null,
  /** 完成提示；null = 无。 */
  val doneHint: DoneHint? = null,
  /** 这条的来源（默认 [ItemOrigin.Digest]）。 */
  val origin: ItemOrigin = ItemOrigin.Digest,
  /** 原声：item 所抽自的原始转写。 */
  val sourceText: String? = null,
  /** 是否标了强提醒。 */
  val strongReminder: Boolean = false,
)
