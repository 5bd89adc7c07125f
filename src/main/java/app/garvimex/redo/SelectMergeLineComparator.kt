/*
 * Sorts transcript lines by ascending startAt with compareValues; lines sharing a start return 0,
 * so stable sorting preserves their original order.
 */
package app.garvimex.redo

import app.garvimex.data.TranscriptLineEntity
import java.util.Comparator
import kotlin.comparisons.compareValues

class SelectMergeLineComparator<T> : Comparator<TranscriptLineEntity> { override fun compare(a: TranscriptLineEntity, b: TranscriptLineEntity) = compareValues(a.startAt, b.startAt) }
