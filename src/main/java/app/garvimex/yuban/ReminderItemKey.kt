/*
 * Turns a per-row key function into an index lookup over items.
 */
package app.garvimex.yuban

internal class ReminderItemKey(
        private val key: Function1<ReminderRow, Any>,
        private val items: List<ReminderRow>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
