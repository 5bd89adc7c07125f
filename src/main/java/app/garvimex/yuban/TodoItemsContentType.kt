/*
 * Adapts a per-task content-type lambda to the index-based form lazy lists expect.
 */
package app.garvimex.yuban

class TodoItemsContentType(
    private val contentType: (TaskItem) -> Any?,
    private val items: List<TaskItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
