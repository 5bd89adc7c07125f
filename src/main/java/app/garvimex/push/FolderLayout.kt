package app.garvimex.push

/** 文件怎么摆：按类别分文件，或一天一个文件。 */
enum class FolderLayout(val title: String) { ByCategory("按类别分文件"), ByDay("一天一个文件") }
