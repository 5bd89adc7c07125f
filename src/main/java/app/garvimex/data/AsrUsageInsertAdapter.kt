/*
 * Writes a per-day sentMillis row into asr_usage. OR IGNORE skips a row that breaks a uniqueness
 * constraint and leaves the stored value as it was.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class AsrUsageInsertAdapter : EntityInsertAdapter<AsrUsageEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `asr_usage` (`day`,`sentMillis`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: AsrUsageEntity) {
    statement.bindText(1, entity.day)
    statement.bindLong(2, entity.sentMillis)
  }
}
