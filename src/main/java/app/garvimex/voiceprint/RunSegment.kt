/*
 * Recognizes one segment by id, loading it through exportSegments and handing the resulting list
 * to the shared process step.
 */
package app.garvimex.voiceprint

import kotlinx.coroutines.sync.withLock

/** 单个分段的识别：在 rounds 锁后排队，和整批重识别串行。 */
suspend fun LocalVoiceprintRepository.runSegment(segmentId: Long): Boolean = rounds.withLock {
    val seg = db.transcribe().exportSegments(listOf(segmentId)).map { it.segment }
    process(seg)
}
