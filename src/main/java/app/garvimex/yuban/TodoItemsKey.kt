/*
 * Maps a list index to its task's key for lazy list item keys.
 */
package app.garvimex.yuban

class TodoItemsKey(
    private val key: (TaskItem) -> Any,
    private val items: List<TaskItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
