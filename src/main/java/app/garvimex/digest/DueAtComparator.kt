/*
 * Orders items by dueAt ascending, with a null dueAt sorting first.
 */
package app.garvimex.digest

class DueAtComparator : Comparator<MemoryItem> {
    override fun compare(a: MemoryItem, b: MemoryItem): Int = compareValues(a.dueAt, b.dueAt)
}
