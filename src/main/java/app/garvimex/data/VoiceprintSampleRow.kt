package app.garvimex.data

import androidx.room.Embedded

/** A sample with the text, start and recording path of the line it came from (null when gone). */
data class VoiceprintSampleRow(
    @Embedded val sample: VoiceprintSampleEntity,
    val text: String?,
    val lineStart: Long?,
    val segmentPath: String?,
)
