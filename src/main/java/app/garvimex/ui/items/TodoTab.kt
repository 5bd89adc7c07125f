package app.garvimex.ui.items

/**
 * Entry order sets each ordinal, so reordering entries changes any ordinal-based order.
 */
internal enum class TodoTab(val title: String) {
    Week("本周常规"), Ongoing("一次性待办"), Pending("待确认"), Done("已完成")
}
