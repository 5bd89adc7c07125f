package app.garvimex.digest

/** 条目分类的取值（[MemoryItem.category]）。 */
object ItemCategory {
    const val Appointment = "约定"
}
