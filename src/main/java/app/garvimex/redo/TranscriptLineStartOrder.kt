/*
 * Orders transcript lines by ascending startAt, the same rule used for memory events in this
 * package.
 */
package app.garvimex.redo

import app.garvimex.data.TranscriptLineEntity

private object TranscriptLineStartOrder : Comparator<TranscriptLineEntity> {
    override fun compare(a: TranscriptLineEntity, b: TranscriptLineEntity): Int {
        return compareValues(a.startAt, b.startAt)
    }
}
