/*
 * Rewrites every column of one segments row from a SegmentEntity, matched by its id. Placeholders
 * 1–22 are the SET values in the order of the column list, and placeholder 23 is the WHERE key.
 * The binding order in bind must therefore match createQuery exactly. Nullable properties become
 * SQL NULL, Booleans become 1 or 0, and Int fields are widened to Long.
 */
package app.garvimex.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class SegmentUpdateAdapter : EntityDeleteOrUpdateAdapter<SegmentEntity>() {
  /**
   * If no row has the given id, nothing is changed. A constraint conflict aborts the statement.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `segments` SET `id` = ?,`startAt` = ?,`endAt` = ?,`sourceId` = ?,`path` = ?,`sizeBytes` = ?,`status` = ?,`attempts` = ?,`nextRetryAt` = ?,`error` = ?,`completedAt` = ?,`logId` = ?,`sentMillis` = ?,`voiceprintProcessedAt` = ?,`playbackMillis` = ?,`firstFailedAt` = ?,`asrSource` = ?,`redoPending` = ?,`separateSpeakers` = ?,`importRecordId` = ?,`importChannel` = ?,`speakerCount` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: SegmentEntity) {
    // id is bound here as a SET value and again at 23 as the WHERE key, so the row keeps its own
    // id.
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.startAt)
    statement.bindLong(3, entity.endAt)
    statement.bindText(4, entity.sourceId)
    statement.bindText(5, entity.path)
    statement.bindLong(6, entity.sizeBytes)
    statement.bindText(7, entity.status)
    statement.bindLong(8, entity.attempts.toLong())
    val _tmpnextRetryAt: Long? = entity.nextRetryAt
    if (_tmpnextRetryAt == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpnextRetryAt)
    }
    val _tmperror: String? = entity.error
    if (_tmperror == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmperror)
    }
    val _tmpcompletedAt: Long? = entity.completedAt
    if (_tmpcompletedAt == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpcompletedAt)
    }
    val _tmplogId: String? = entity.logId
    if (_tmplogId == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmplogId)
    }
    statement.bindLong(13, entity.sentMillis)
    val _tmpvoiceprintProcessedAt: Long? = entity.voiceprintProcessedAt
    if (_tmpvoiceprintProcessedAt == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpvoiceprintProcessedAt)
    }
    statement.bindLong(15, entity.playbackMillis)
    val _tmpfirstFailedAt: Long? = entity.firstFailedAt
    if (_tmpfirstFailedAt == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, _tmpfirstFailedAt)
    }
    val _tmpasrSource: String? = entity.asrSource
    if (_tmpasrSource == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpasrSource)
    }
    // redoPending is never NULL: true is stored as 1, false as 0.
    val _tmp: Int = if (entity.redoPending) 1 else 0
    statement.bindLong(18, _tmp.toLong())
    // separateSpeakers has three states: null stays NULL, true becomes 1, false becomes 0. Reading
    // it back has to keep NULL apart from 0.
    val _tmp_1: Int? = entity.separateSpeakers?.let { if (it) 1 else 0 }
    if (_tmp_1 == null) {
      statement.bindNull(19)
    } else {
      statement.bindLong(19, _tmp_1.toLong())
    }
    val _tmpimportRecordId: Long? = entity.importRecordId
    if (_tmpimportRecordId == null) {
      statement.bindNull(20)
    } else {
      statement.bindLong(20, _tmpimportRecordId)
    }
    val _tmpimportChannel: Int? = entity.importChannel
    if (_tmpimportChannel == null) {
      statement.bindNull(21)
    } else {
      statement.bindLong(21, _tmpimportChannel.toLong())
    }
    val _tmpspeakerCount: Int? = entity.speakerCount
    if (_tmpspeakerCount == null) {
      statement.bindNull(22)
    } else {
      statement.bindLong(22, _tmpspeakerCount.toLong())
    }
    // The WHERE key selects the row to overwrite and must be the same id as the one bound at 1.
    statement.bindLong(23, entity.id)
  }
}
