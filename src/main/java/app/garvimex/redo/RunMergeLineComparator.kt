/*
 * Orders transcript lines by ascending startAt through compareValues; equal starts compare as 0,
 * so a stable sort keeps their incoming order.
 */
package app.garvimex.redo

import app.garvimex.data.TranscriptLineEntity
import java.util.Comparator
import kotlin.comparisons.compareValues

class RunMergeLineComparator<T> : Comparator<TranscriptLineEntity> { override fun compare(a: TranscriptLineEntity, b: TranscriptLineEntity) = compareValues(a.startAt, b.startAt) }
