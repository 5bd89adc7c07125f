/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package app.garvimex.yuban

class AgentRosterItemContentType(
    private val contentType: (TaskItem) -> Any?,
    private val items: List<TaskItem>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
