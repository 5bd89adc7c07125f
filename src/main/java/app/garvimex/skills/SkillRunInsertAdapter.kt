/*
 * Binds a SkillRunRow to a plain insert on skill_runs, filling ten placeholders in the same order
 * as the column list.
 */
package app.garvimex.skills

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SkillRunInsertAdapter internal constructor() : EntityInsertAdapter<SkillRunRow>() {
  /**
   * An id of 0 becomes NULL for an auto-assigned id; OR ABORT makes a duplicate id fail instead of
   * replacing, unlike the card adapter.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `skill_runs` (`id`,`skillId`,`date`,`at`,`ok`,`result`,`tokens`,`kind`,`retryable`,`purpose`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SkillRunRow) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.skillId)
    statement.bindLong(3, entity.date)
    statement.bindLong(4, entity.at)
    // ok and retryable are stored as 1 or 0.
    val _tmp: Int = if (entity.ok) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    statement.bindText(6, entity.result)
    statement.bindLong(7, entity.tokens)
    statement.bindText(8, entity.kind)
    val _tmp_1: Int = if (entity.retryable) 1 else 0
    statement.bindLong(9, _tmp_1.toLong())
    statement.bindText(10, entity.purpose)
  }
}
