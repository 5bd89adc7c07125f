package app.garvimex.transcribe

import app.garvimex.data.SegmentEntity
import kotlin.jvm.internal.Ref

internal suspend fun reserveSegmentAudio(runner: TranscribeRunner, candidate: SegmentEntity, reserved: Ref.LongRef) {
    // Throws IllegalStateException if the segment was deleted, so no audio is reserved for it.
    check(runner.dao.findSegment(candidate.id) != null)
    // Set before reserving so the attempt records the amount even if the reservation fails.
    reserved.element = (candidate.endAt - candidate.startAt).coerceAtLeast(0)
    runner.dao.reserveAudio(runner.today(), reserved.element, candidate.id)
}
