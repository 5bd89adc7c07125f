/*
 * Orders things by their matching row's updatedAt, newest first; a missing row throws.
 */
package app.garvimex.things

class RowUpdatedAtDescending(private val rows: List<ThingRow>) : Comparator<Thing> {
    override fun compare(a: Thing, b: Thing): Int = compareValues(
        rows.first { r -> r.id == b.id }.updatedAt,
        rows.first { r -> r.id == a.id }.updatedAt
    )
}
