package app.garvimex.yuban

import kotlin.comparisons.compareValues

/** Sorts notifications newest first by creation time; a missing time counts as empty. */
internal class NewestFirstComparator : java.util.Comparator<NotificationItem> {
    override fun compare(left: NotificationItem, right: NotificationItem): Int {
        val rightCreated = right.createdAt.orEmpty()
        val leftCreated = left.createdAt.orEmpty()
        return compareValues(rightCreated, leftCreated)
    }
}
