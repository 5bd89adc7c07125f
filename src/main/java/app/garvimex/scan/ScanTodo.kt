package app.garvimex.scan

/** 扫描识别整理出的一项待办。due 是规范化后的日期（时间）文本，没有则为 null。 */
data class ScanTodo(
    val text: String,
    val due: String? = null,
)
