/*
 * Kotlin Grouping over rows keyed by verdict, ready for eachCount, fold or aggregate.
 */
package app.garvimex.envsound

/** Groups rows by their verdict. */
class VerdictGrouping(private val source: Iterable<EnvSoundRow>) : Grouping<EnvSoundRow, Any?> {
    override fun sourceIterator(): Iterator<EnvSoundRow> = source.iterator()

    override fun keyOf(element: EnvSoundRow) = element.verdict
}
