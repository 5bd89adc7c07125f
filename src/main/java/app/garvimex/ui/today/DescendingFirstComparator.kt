package app.garvimex.ui.today

import kotlin.comparisons.compareValues

// Orders pairs by their first value, largest first.
class DescendingFirstComparator<T> : Comparator<Pair<Long, T>> {
    /**
     * Swapping a and b reverses order, so (5, x) sorts before (2, y).
     */
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int = compareValues(b.first, a.first)
}
