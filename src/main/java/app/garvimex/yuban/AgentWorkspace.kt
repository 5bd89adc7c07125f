/*
 * Holds workspace settings; the defaults are an empty root, zero quota and the "tasks" view.
 */
package app.garvimex.yuban

data class AgentWorkspace(
    val root: String = "",
    val quotaBytes: Long = 0,
    val defaultView: String = "tasks",
)
