/*
 * Defines the voiceprint store. StateFlows expose the enrollment state, the list of people and the
 * stored sample-audio byte total, while per-person flows give lines and samples. Enrollment,
 * adding, naming and clearing audio suspend and return Result. Renaming, deleting, assigning and
 * marking lines return nothing.
 */
package app.garvimex.voiceprint

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface VoiceprintRepository {
    val state: StateFlow<VoiceprintState>
    val people: StateFlow<List<VoiceprintPerson>>

    fun lines(personId: Long): Flow<List<PersonLine>>

    fun samples(personId: Long): Flow<List<VoiceprintSample>>

    suspend fun enrollPcm(pcm: ShortArray): Result<Unit>

    fun reset()

    // ---- People ----

    suspend fun addPerson(name: String): Result<Long>

    suspend fun enrollPerson(personId: Long, pcm: ShortArray): Result<Unit>

    fun renamePerson(id: Long, name: String)

    fun deletePerson(id: Long)

    fun deleteSample(key: String)

    suspend fun sampleAudio(key: String): File?

    fun assignPerson(lineId: Long, personId: Long)

    suspend fun nameAndAssign(lineId: Long, name: String): Result<Unit>

    fun clearIdentity(lineId: Long)

    fun markMe(lineId: Long)

    fun markNotMe(lineId: Long)

    val sampleAudioBytes: StateFlow<Long>

    /** Deletes the stored sample clips; the result is the number of bytes freed. */
    suspend fun clearSampleAudio(): Result<Long>
}
