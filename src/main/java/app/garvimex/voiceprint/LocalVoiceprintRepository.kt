package app.garvimex.voiceprint

import app.garvimex.data.VoiceprintSampleEntity
import app.garvimex.data.VoiceprintSampleRow

/** Builds the [VoiceprintSample] view of a locally stored sample row. */
internal fun sampleView(row: VoiceprintSampleRow, playable: Boolean = false): VoiceprintSample {
    val sample = row.sample
    // Any source other than "auto" or "enroll", "line-review" included, is shown as a Line sample.
    val origin = when (sample.source) {
        "auto" -> SampleOrigin.Auto
        "enroll" -> SampleOrigin.Recorded
        else -> SampleOrigin.Line
    }
    // Capture time prefers the transcript line's start and falls back to the sample's creation
    // time.
    return VoiceprintSample(
        id = "local:${sample.id}",
        origin = origin,
        transcriptLineId = sample.sourceLineId,
        quote = row.text,
        capturedAtEpochMillis = row.lineStart ?: sample.createdAt,
        durationMillis = sample.durationMillis,
        state = if (sample.source == "line-review") SampleState.Failed else SampleState.Active,
        failureReason = if (sample.source == "line-review") "这段声音不够清晰一致，暂不参与认人" else null,
        playable = playable,
    )
}
