package app.garvimex.ask

// 回答的出处。
data class AskSource(
    val kind: String,
    val id: Long,
    val at: Long,
    val title: String, // 一行可读标题
    val quote: String, // 摘录
)
