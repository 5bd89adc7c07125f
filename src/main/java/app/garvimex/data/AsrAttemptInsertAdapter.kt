/*
 * Builds the insert for asr_attempts and fills its eight placeholders from an AsrAttemptEntity in
 * column order. Nullable segmentId, errorType and logId are written as SQL NULL when absent.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class AsrAttemptInsertAdapter : EntityInsertAdapter<AsrAttemptEntity>() {
  /**
   * nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid; id 5 is stored as 5.
   * OR ABORT fails the insert on a constraint conflict.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `asr_attempts` (`id`,`segmentId`,`at`,`result`,`errorType`,`elapsedMillis`,`sentMillis`,`logId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: AsrAttemptEntity) {
    statement.bindLong(1, entity.id)
    val _tmpsegmentId: Long? = entity.segmentId
    if (_tmpsegmentId == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, _tmpsegmentId)
    }
    statement.bindLong(3, entity.at)
    statement.bindText(4, entity.result)
    val _tmperrorType: String? = entity.errorType
    if (_tmperrorType == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmperrorType)
    }
    statement.bindLong(6, entity.elapsedMillis)
    statement.bindLong(7, entity.sentMillis)
    val _tmplogId: String? = entity.logId
    if (_tmplogId == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmplogId)
    }
  }
}
