/*
 * A Flow adapter that maps each entity list emitted by source to TranscriptLine values, keeping
 * order and count. It applies the same mapping as EventLinesCollector, but on the source side.
 */
package app.garvimex.digest

import app.garvimex.data.TranscriptLineEntity
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.transcribe.VoiceInputMetadata
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/** 把转写行实体还原为 TranscriptLine（含语音输入元数据）。 */
class EventLinesFlow(
    private val source: Flow<List<TranscriptLineEntity>>,
) : Flow<List<TranscriptLine>> {
    /**
     * Nothing runs until collect is called, and each call collects source again from the start.
     */
    override suspend fun collect(collector: FlowCollector<List<TranscriptLine>>) =
        source
            .map { entities ->
                entities.map { e ->
                    TranscriptLine(
                        id = e.id, startAt = e.startAt, endAt = e.endAt, text = e.text, speakerTag = e.speakerTag,
                        speakerName = e.speakerName, speakerScore = e.speakerScore, segmentId = e.segmentId,
                        voiceInput = VoiceInputMetadata.read(e.voiceInputJson),
                    )
                }
            }
            .collect(collector)
}
