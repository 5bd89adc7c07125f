/*
 * Orders items by doneAt ascending; compareValues puts null before any value.
 */
package app.garvimex.digest

class DoneAtComparator : Comparator<MemoryItem> {
    override fun compare(a: MemoryItem, b: MemoryItem): Int = compareValues(a.doneAt, b.doneAt)
}
