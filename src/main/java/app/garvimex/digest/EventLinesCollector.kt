/*
 * A FlowCollector that turns each received list of stored transcript line entities into
 * TranscriptLine values. It copies the fields one to one, parses the voice input metadata, and
 * forwards the list downstream.
 */
package app.garvimex.digest

import app.garvimex.data.TranscriptLineEntity
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.transcribe.VoiceInputMetadata
import kotlinx.coroutines.flow.FlowCollector

/** 把转写行实体还原为 TranscriptLine（含语音输入元数据）。 */
class EventLinesCollector(
    private val collector: FlowCollector<List<TranscriptLine>>,
) : FlowCollector<List<TranscriptLineEntity>> {
    override suspend fun emit(value: List<TranscriptLineEntity>) {
        // The output keeps the entity list's order and count.
        val lines = value.map { e ->
            TranscriptLine(
                id = e.id, startAt = e.startAt, endAt = e.endAt, text = e.text, speakerTag = e.speakerTag,
                speakerName = e.speakerName, speakerScore = e.speakerScore, segmentId = e.segmentId,
                voiceInput = VoiceInputMetadata.read(e.voiceInputJson),
            )
        }
        return collector.emit(lines)
    }
}
