/*
 * Orders transcript lines by ascending startAt; compareValues puts nulls first if startAt is
 * nullable.
 */
package app.garvimex.redo

import app.garvimex.data.TranscriptLineEntity

internal class TranscriptLineStartAtComparator : Comparator<TranscriptLineEntity> {
    override fun compare(a: TranscriptLineEntity, b: TranscriptLineEntity): Int =
        compareValues(a.startAt, b.startAt)
}
