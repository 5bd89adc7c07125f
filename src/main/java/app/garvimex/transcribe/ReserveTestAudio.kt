/*
 * Sets reserved before reserving today's test-clip duration, with no segment id, so attempts keep
 * the amount.
 */
package app.garvimex.transcribe

import kotlin.jvm.internal.Ref

internal suspend fun reserveTestAudio(
    runner: TranscribeRunner,
    audio: AsrAudio,
    reserved: Ref.LongRef,
) {
    reserved.element = audio.durationMillis
    runner.dao.reserveAudio(runner.today(), reserved.element, null)
}
