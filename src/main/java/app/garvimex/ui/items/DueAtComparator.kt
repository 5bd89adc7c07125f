/*
 * Orders memory items by dueAt, ascending; compareValues puts a null dueAt before any non-null
 * one.
 */
package app.garvimex.ui.items

import app.garvimex.digest.MemoryItem

import kotlin.comparisons.compareValues

internal object DueAtComparator : Comparator<MemoryItem> {
    override fun compare(a: MemoryItem, b: MemoryItem) = compareValues(a.dueAt, b.dueAt)
}
