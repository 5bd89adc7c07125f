/*
 * Gathers a time window's memory events and items into review input, flags stale starred events by
 * comparing stored vectors, and saves and observes generated reviews. reviewInput runs the same
 * window queries as input, then stale, which feeds staleCandidates ids into progressVectors and
 * filters in memory.
 */
package app.garvimex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import app.garvimex.search.Vectors
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ReviewDao {
    /**
     * Both bounds are inclusive and at most 80 rows return, oldest first.
     */
    @Query("SELECT * FROM memory_events WHERE kind IN ('dream','fix','perf') AND startAt BETWEEN :start AND :end ORDER BY startAt LIMIT 80")
    abstract suspend fun events(start: Long, end: Long): List<MemoryEventEntity>

    @Query("SELECT * FROM memory_items WHERE kind IN ('file','error','spec') AND updatedAt BETWEEN :start AND :end ORDER BY updatedAt LIMIT 80")
    abstract suspend fun items(start: Long, end: Long): List<MemoryItemEntity>

    /**
     * Keeps events starred within seven days (604800000 ms) before end and no later than before;
     * null starredAt fails both tests, which the later !! relies on.
     */
    @Query("SELECT * FROM memory_events WHERE starredAt <= :before AND starredAt BETWEEN :end - 86400000 * 7 AND :end")
    abstract suspend fun staleCandidates(before: Long, end: Long): List<MemoryEventEntity>

    /**
     * Only vectors of the given candidate ids are fetched, so candidates are compared only with
     * each other.
     */
    @Query("SELECT refId,startAt,model,dim,vector FROM memory_vectors WHERE contentKind='event' AND refId IN (:ids) AND startAt BETWEEN :after AND :end AND dim>0")
    abstract suspend fun progressVectors(ids: List<Long>, after: Long, end: Long): List<ReviewEventVector>

    @Query("SELECT * FROM reviews WHERE type='daily' AND startDate=:date ORDER BY generatedAt DESC LIMIT 1")
    abstract fun daily(date: String): Flow<ReviewEntity?>

    @Query("SELECT * FROM reviews ORDER BY generatedAt DESC LIMIT 120")
    abstract fun recent(): Flow<List<ReviewEntity>>

    @RawQuery(observedEntities = [ReviewEntity::class])
    abstract fun materialChanges(query: SupportSQLiteQuery): Flow<Int>

    /**
     * Given the unique (type, startDate) index, saving another review for the same day replaces
     * the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun save(row: ReviewEntity)

    open suspend fun input(start: Long, end: Long): ReviewInput =
        ReviewInput(events(start, end), items(start, end))

    open suspend fun reviewInput(start: Long, end: Long): ReviewInput =
        ReviewInput(events(start, end), items(start, end), stale(end))

    // Up to three starred events older than three days that have no later, similar event of the same model.
    suspend fun stale(end: Long): List<MemoryEventEntity> {
        // The cutoff is three days (259200000 ms) before end; with end on day 10, stars from day 3
        // to day 7 qualify.
        val candidates = staleCandidates(end - 3 * 24 * 60 * 60 * 1000L, end)
        if (candidates.isEmpty()) return emptyList()
        val vectors = progressVectors(candidates.map { it.id }, candidates.minOf { it.starredAt!! }, end)
            .mapNotNull { row -> runCatching { row to Vectors.normalize(Vectors.decode(row.vector, row.dim)) }.getOrNull() }
        return candidates.filter { item ->
            val mine = vectors.firstOrNull { it.first.refId == item.id } ?: return@filter true
            vectors.none { other ->
                other.first.refId != item.id &&
                    other.first.startAt > item.starredAt!! &&
                    other.first.startAt <= end &&
                    other.first.model == mine.first.model &&
                    Vectors.cosine(mine.second, other.second) >= .80
            }
        }.take(3)
    }
}
