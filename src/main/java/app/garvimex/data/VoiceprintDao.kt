package app.garvimex.data

import kotlinx.coroutines.flow.Flow

/**
 * Voiceprint library: people, their samples, the groups marked "not me", and the speaker written
 * onto transcript lines. VoiceprintDao_Impl holds the SQL.
 */
abstract class VoiceprintDao {
    abstract suspend fun insertPerson(row: VoiceprintPersonEntity): Long
    abstract suspend fun saveSample(sample: VoiceprintSampleEntity): Long
    abstract suspend fun exclude(row: VoiceprintExclusionEntity)
    abstract fun observePeople(): Flow<List<VoiceprintPersonEntity>>
    abstract suspend fun people(): List<VoiceprintPersonEntity>
    abstract suspend fun sampleInputs(): List<VoiceprintSampleInput>
    abstract suspend fun allSamples(): List<VoiceprintSampleEntity>
    abstract fun observeAllSamples(): Flow<List<VoiceprintSampleEntity>>
    abstract suspend fun samples(): List<VoiceprintSampleEntity>
    abstract fun observeSamples(): Flow<List<VoiceprintSampleEntity>>
    abstract suspend fun exclusions(segmentId: Long): List<String>
    abstract suspend fun line(id: Long): TranscriptLineEntity?
    abstract fun observePersonSamples(id: Long): Flow<List<VoiceprintSampleRow>>
    abstract suspend fun sample(id: Long): VoiceprintSampleEntity?
    abstract fun observePersonLines(id: Long): Flow<List<TranscriptLineEntity>>
    abstract suspend fun lines(id: Long): List<TranscriptLineEntity>
    abstract suspend fun pending(): List<SegmentEntity>
    abstract suspend fun doneSegments(): List<SegmentEntity>
    abstract suspend fun renamePerson(id: Long, name: String)
    abstract suspend fun deletePerson(id: Long)
    abstract suspend fun clearPersonSamples(id: Long)
    abstract suspend fun renameResults(id: Long, name: String)
    abstract suspend fun clearPersonResults(id: Long)
    abstract suspend fun identity(ids: List<Long>, personId: Long?, name: String?, score: Float?, manual: Boolean = false)
    abstract suspend fun removeSample(segmentId: Long, key: String)
    abstract suspend fun trimAutoSamples()
    abstract suspend fun clearSamples()
    abstract suspend fun unexclude(segmentId: Long, key: String)
    abstract suspend fun clearExclusions()
    abstract suspend fun deleteSample(id: Long)
    abstract suspend fun result(ids: List<Long>, name: String?, score: Float?)
    abstract suspend fun processed(id: Long, at: Long)
    abstract suspend fun invalidate()
    abstract suspend fun invalidateSegments(ids: List<Long>)
    abstract suspend fun relabel(sure: Float)
    abstract suspend fun clearResults()
}
