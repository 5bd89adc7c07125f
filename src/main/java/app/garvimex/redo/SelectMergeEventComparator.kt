/*
 * Orders memory events by ascending startAt via compareValues; ties return 0, leaving stable sorts
 * to keep input order.
 */
package app.garvimex.redo

import app.garvimex.data.MemoryEventEntity
import java.util.Comparator
import kotlin.comparisons.compareValues

class SelectMergeEventComparator<T> : Comparator<MemoryEventEntity> { override fun compare(a: MemoryEventEntity, b: MemoryEventEntity) = compareValues(a.startAt, b.startAt) }
