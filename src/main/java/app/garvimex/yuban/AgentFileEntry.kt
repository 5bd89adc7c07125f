/*
 * One entry of a file listing, where isDir treats a kind of "dir" or "directory" as a folder.
 */
package app.garvimex.yuban

data class AgentFileEntry(
    val name: String,
    val kind: String,
    val size: Long,
    val updatedAt: String?,
) {
    val isDir: Boolean get() = kind == "dir" || kind == "directory"
}
