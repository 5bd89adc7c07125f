package app.garvimex.importer

data class ImportTodo(
    val content: String,
    val lineId: Long
)
