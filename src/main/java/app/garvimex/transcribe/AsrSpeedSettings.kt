/*
 * Speaker separation and class mode are exposed as observable state with setters for backends, and
 * separation can depend on a segment's start time.
 */
package app.garvimex.transcribe

import kotlinx.coroutines.flow.StateFlow

/** Speed controls consumed by backend implementations. */
interface AsrSpeedSettings {
    val separateSpeakers: StateFlow<Boolean>

    val classMode: StateFlow<ClassModeState>

    fun setSeparateSpeakers(on: Boolean)

    fun effectiveSeparateSpeakers(segmentStartMillis: Long): Boolean

    fun startClassMode(durationMinutes: Int?)

    fun stopClassMode()
}
