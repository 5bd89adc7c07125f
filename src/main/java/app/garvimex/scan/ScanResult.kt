package app.garvimex.scan

data class ScanResult(
    val title: String,
    val summary: String,
    val todos: List<ScanTodo> = emptyList(),
    val tags: List<String> = emptyList(),
    val confidence: Double? = null,
)
