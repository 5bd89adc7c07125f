package app.garvimex.data

/** The audio source a sample was heard on: "mic" for enrollments, else its segment's sourceId. */
data class VoiceprintSampleInput(
    val sampleId: Long,
    val sourceId: String?,
)
