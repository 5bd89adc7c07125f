/*
 * Sorts drafts by createdAt text, descending, so drafts without createdAt come last.
 */
package app.garvimex.yuban

/**
 * The comparison is on the text, not parsed dates, and the stable sort keeps input order for ties.
 */
internal fun List<DraftItem>.newestFirst(): List<DraftItem> = sortedWith(Comparator { a: DraftItem, b: DraftItem -> (b.createdAt ?: "").compareTo(a.createdAt ?: "") })
