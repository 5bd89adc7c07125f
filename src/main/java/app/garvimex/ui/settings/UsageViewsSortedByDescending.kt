/*
 * Orders map entries by their Long value, largest first, by passing b before a to compareValues.
 */
package app.garvimex.ui.settings

class UsageViewsSortedByDescending<T> : Comparator<T?> {
    override fun compare(
        a: T?,
        b: T?,
    ) = compareValues(
        (b as Map.Entry<String, Long>).value,
        (a as Map.Entry<String, Long>).value,
    )
}
