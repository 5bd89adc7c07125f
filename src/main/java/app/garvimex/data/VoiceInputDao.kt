/*
 * Room data access for the voice-input shaping flow on transcript_lines. A line is pending while
 * its voiceInputJson is NULL. While pending, it can be locked until a time by sent, found by its
 * id in text form via byToken, edited by extend or removed by deleteLines; all of these match
 * pending rows only. finish writes the result and clears the lock in one step, and recover clears
 * locks left on pending rows. recent and observed read only lines that already have a result.
 */
package app.garvimex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * 语音输入整形通道的数据入口。
 * 与普通转写同用 transcript_lines 表，靠 voiceInputJson 区分整形状态：
 * NULL = 尚未整形；非空 = 整形结果 JSON；''（空串）= 整形暂无结果。
 */
@Dao
abstract class VoiceInputDao {
  /** 指定时间段内的转写行，按开始时间排序。 */
  @Query("""
        SELECT * FROM transcript_lines
         WHERE startAt >= :from
           AND startAt < :to
         ORDER BY startAt, id
        """)
  /**
   * from is inclusive and to is exclusive. Lines with equal startAt are ordered by id. Rows are
   * returned whether or not they have been shaped.
   */
  abstract suspend fun micLines(from: Long, to: Long): List<TranscriptLineEntity>

  /** 只能从 NULL 迁移到 JSON/空串，未命中返回 0。 */
  @Query(
    "UPDATE transcript_lines SET voiceInputJson = :json, voiceInputPendingUntil = NULL "
      + "WHERE id = :id AND voiceInputJson IS NULL"
  )
  abstract suspend fun finish(id: Long, json: String): Int

  /** 发单后锁上 token 对应的待整形行，直到 until。 */
  @Query(
    "UPDATE transcript_lines SET voiceInputPendingUntil = :until "
      + "WHERE CAST(id AS TEXT) = :token AND voiceInputJson IS NULL"
  )
  /**
   * The token is compared with the id cast to text, so "42" matches id 42 but "042" or " 42" match
   * nothing. A miss updates no row and gives no signal.
   */
  abstract suspend fun sent(token: String, until: Long)

  /** 按 token 查找行；只返回仍待整形的行，已终结与已删行一律 null。 */
  @Query("SELECT * FROM transcript_lines WHERE CAST(id AS TEXT) = :token AND voiceInputJson IS NULL")
  abstract suspend fun byToken(token: String): TranscriptLineEntity?

  /** 自 at 起已有整形状态的行。 */
  @Query(
    """
        SELECT * FROM transcript_lines
         WHERE voiceInputJson IS NOT NULL
           AND startAt >= :at
         ORDER BY startAt, id
        """
  )
  abstract suspend fun recent(at: Long): List<TranscriptLineEntity>

  /** 改写仍待整形行的文本，返回命中行数。 */
  @Query(
    "UPDATE transcript_lines SET text = :text "
      + "WHERE id = :id AND voiceInputJson IS NULL"
  )
  abstract suspend fun extend(id: Long, text: String): Int

  /** 删除仍待整形的指定行。 */
  @Query(
    "DELETE FROM transcript_lines WHERE id IN (:ids) AND voiceInputJson IS NULL"
  )
  abstract suspend fun deleteLines(ids: List<Long>)

  @Insert
  abstract suspend fun line(row: TranscriptLineEntity): Long

  @Insert
  abstract suspend fun segment(row: SegmentEntity): Long

  /**
   * Room re-runs this query and emits a new list whenever transcript_lines changes.
   */
  @Query("SELECT * FROM transcript_lines WHERE voiceInputJson IS NOT NULL ORDER BY startAt, id")
  abstract fun observed(): Flow<List<TranscriptLineEntity>>

  /** 重启后放开所有待整形行的锁，让它们重新排队。 */
  @Query(
    "UPDATE transcript_lines SET voiceInputPendingUntil = NULL "
      + "WHERE voiceInputJson IS NULL AND voiceInputPendingUntil IS NOT NULL"
  )
  abstract suspend fun recover()
}
