/*
 * Adapts a per-row content-type function to the index-based form lazy lists use.
 */
package app.garvimex.yuban

internal class ReminderItemContentType(
        private val contentType: Function1<ReminderRow, Any>,
        private val items: List<ReminderRow>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType(items[index])
}
