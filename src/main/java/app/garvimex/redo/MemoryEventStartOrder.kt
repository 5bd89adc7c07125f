/*
 * Orders memory events by ascending startAt; events with equal starts compare as equal.
 */
package app.garvimex.redo

import app.garvimex.data.MemoryEventEntity

private object MemoryEventStartOrder : Comparator<MemoryEventEntity> {
    override fun compare(a: MemoryEventEntity, b: MemoryEventEntity): Int {
        return compareValues(a.startAt, b.startAt)
    }
}
