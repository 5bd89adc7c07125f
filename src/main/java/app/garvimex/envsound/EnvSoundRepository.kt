/*
 * Declares the environment-sound data the app reads and controls: settings and model state as
 * StateFlows, commands that change them, and per-date or per-segment queries returned as Flows, a
 * Result, or an audio File.
 */
package app.garvimex.envsound

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.time.LocalDate

interface EnvSoundRepository {
    val settings: StateFlow<EnvSoundSettings>
    val model: StateFlow<EnvModelState>
    fun update(settings: EnvSoundSettings)
    fun downloadModel()
    fun reportWrong(segmentId: Long)
    suspend fun restore(segmentId: Long): Result<Unit>
    /**
     * With no argument, statistics cover seven days.
     */
    fun stats(days: Int = 7): Flow<EnvStats>
    fun audio(segmentId: Long): File?
    fun eventSounds(date: LocalDate): Flow<Map<Long, EventSounds>>
    fun eventsWith(tag: EnvTag, sound: SpecialSound): Flow<List<Long>>
    fun hourly(date: LocalDate): Flow<List<HourSound>>
    fun flagged(date: LocalDate): Flow<List<SegmentSound>>
}
