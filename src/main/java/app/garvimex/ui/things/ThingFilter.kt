/*
 * Lists the sections of the things tab, each with a title and an empty-list message.
 */
package app.garvimex.ui.things

/** 物品 Tab 的分区。 */
enum class ThingFilter(val title: String, val empty: String) {
    All("全部", ""),
    ByPlace("按地方", ""),
    Taken("带走了", "没有带走的东西"),
    Lent("借出去的", "没有借出去的东西"),
}
