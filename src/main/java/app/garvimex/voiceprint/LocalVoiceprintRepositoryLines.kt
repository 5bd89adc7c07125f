/*
 * Turns transcript lines into PersonLine values and flags each line whose segment id and group key
 * match a sample whose source is not "line-review".
 */
package app.garvimex.voiceprint

import app.garvimex.data.TranscriptLineEntity
import app.garvimex.data.VoiceprintSampleRow

internal fun linesOf(
        lines: List<TranscriptLineEntity>,
        samples: List<VoiceprintSampleRow>
): List<PersonLine> {
    // Samples with a null segment id are dropped, and the set makes duplicate pairs harmless.
    val marks =
            samples
                    .filter { it.sample.source != "line-review" }
                    .mapNotNull { row ->
                        row.sample.segmentId?.let { it to row.sample.groupKey }
                    }
                    .toSet()
    return lines.map {
        // The last argument is true when the line's pair is in marks, for example segment 5 with
        // key "a" when a sample holds (5, "a").
        PersonLine(
                it.id,
                it.text,
                it.startAt,
                it.endAt,
                it.speakerManual,
                (it.segmentId to VoiceprintAudio.groupKey(it)) in marks
        )
    }
}
