/*
 * Room data access for import records and the tables tied to them: segments, transcript lines,
 * memory items and skill cards. Record reads come back as flows that Room re-emits when data
 * changes. Other reads and writes run as one-shot suspend calls. invalidate chains get,
 * deleteCard, segments, delete and update inside one transaction, so a record is either removed or
 * reset along with its card.
 */
package app.garvimex.importer

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ImportRecordDao {

    /** 按 id 订阅一条导入记录及其段落；Room 在数据变化时重新发射。 */
    @Transaction
    @Query("SELECT * FROM import_records WHERE id = :id")
    abstract fun observe(id: Long): Flow<ImportRecordWithSegments?>

    /** 该时间段内已入库完成的导入记录；Room 在数据变化时重新发射。 */
    @Transaction
    @Query("SELECT * FROM import_records WHERE startAt >= :start AND startAt < :end AND ingestComplete = 1")
    abstract fun day(start: Long, end: Long): Flow<List<ImportRecordWithSegments>>

    /** 全量导入记录，最新在前（按开始时间倒序），含已入库与未入库。 */
    @Transaction
    @Query("SELECT * FROM import_records ORDER BY startAt DESC")
    abstract fun observe(): Flow<List<ImportRecordWithSegments>>

    @Transaction
    @Query("SELECT * FROM import_records WHERE pendingId = :id")
    abstract suspend fun byPending(id: String): ImportRecordRow?

    @Query("SELECT * FROM import_records WHERE ingestComplete = 0")
    abstract suspend fun pending(): List<ImportRecordRow>

    /**
     * With REPLACE, a row whose id already exists overwrites the stored one. A row with id 0 gets
     * a new generated id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(row: ImportRecordRow): Long

    @Update
    abstract suspend fun update(row: ImportRecordRow)

    @Query("DELETE FROM import_records WHERE id = :id")
    abstract suspend fun delete(id: Long)

    /**
     * 失效一条导入记录：先删其卡片；若记录已入库完成且已无段落则删行，
     * 否则把行重置为 `Transcribing`、清卡片关联与错误、`summaryRequested = true` 并递增 revision。
     */
    @Transaction
    open suspend fun invalidate(id: Long) {
        // An unknown id makes invalidation a no-op.
        val row = get(id) ?: return
        // The card is deleted before the update below sets cardId to null, because after that its
        // id would no longer be known.
        row.cardId?.let { deleteCard(it) }
        // 已入库完成却没有段落的记录不再保留。
        if (segments(id).isEmpty() && row.ingestComplete) {
            delete(id)
            return
        }
        // The revision goes up by one on each reset, so 3 becomes 4.
        update(
            row.copy(
                cardId = null,
                status = "Transcribing",
                error = null,
                revision = row.revision + 1,
                summaryRequested = true,
            )
        )
    }

    /**
     * Sets linkedId to null on every memory item that points at this id; the items themselves
     * stay.
     */
    @Query("UPDATE memory_items SET linkedId = NULL WHERE linkedId = :id")
    abstract suspend fun attachTodoEvents(id: Long)

    @Query("DELETE FROM skill_cards WHERE id = :id")
    abstract suspend fun deleteCard(id: Long)

    @Query("SELECT * FROM import_records WHERE id = :id")
    abstract suspend fun get(id: Long): ImportRecordRow?

    @Query("SELECT id FROM import_records ORDER BY startAt ASC")
    abstract suspend fun ids(): List<Long>

    /**
     * With ABORT, a conflicting line makes the insert fail instead of overwriting the existing
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun line(row: TranscriptLineEntity)

    @Query("SELECT * FROM segments WHERE importRecordId = :id ORDER BY turnIndex ASC")
    abstract suspend fun segments(id: Long): List<SegmentEntity>

    @Query("SELECT * FROM transcript_lines WHERE importRecordId = :id ORDER BY startAt ASC")
    abstract suspend fun lines(id: Long): List<TranscriptLineEntity>

    /**
     * Memory items whose sourceImportId is this record, oldest ts first.
     */
    @Query("SELECT * FROM memory_items WHERE sourceImportId = :id ORDER BY ts ASC")
    abstract suspend fun todos(id: Long): List<MemoryItemEntity>
}
