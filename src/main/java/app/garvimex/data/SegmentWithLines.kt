/*
 * Loads a segment together with every transcript line whose segment_id matches its id.
 */
package app.garvimex.data

import androidx.room.Embedded
import androidx.room.Relation

data class SegmentWithLines(
    @Embedded val segment: SegmentEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "segment_id"
    )
    val lines: List<TranscriptLineEntity>
)
