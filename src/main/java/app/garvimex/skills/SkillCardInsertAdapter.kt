/*
 * Turns one SkillCardRow into an upsert on skill_cards: createQuery supplies the SQL and bind
 * fills its eighteen placeholders by position, so column list and bind indexes must stay in the
 * same order.
 */
package app.garvimex.skills

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SkillCardInsertAdapter internal constructor() : EntityInsertAdapter<SkillCardRow>() {
  /**
   * nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh row id, while a nonzero id
   * with OR REPLACE overwrites that row.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `skill_cards` (`id`,`skillId`,`skillVersion`,`skillName`,`icon`,`date`,`entity`,`at`,`endAt`,`title`,`summary`,`fieldsJson`,`valuesJson`,`evidenceJson`,`generatedAt`,`manual`,`deletedAt`,`aliasesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SkillCardRow) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.skillId)
    statement.bindLong(3, entity.skillVersion.toLong())
    statement.bindText(4, entity.skillName)
    statement.bindText(5, entity.icon)
    statement.bindLong(6, entity.date)
    statement.bindText(7, entity.entity)
    statement.bindLong(8, entity.at)
    // Nullable columns get an explicit bindNull rather than a number.
    val _tmpEndAt: Long? = entity.endAt
    if (_tmpEndAt == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpEndAt)
    }
    statement.bindText(10, entity.title)
    statement.bindText(11, entity.summary)
    statement.bindText(12, entity.fieldsJson)
    statement.bindText(13, entity.valuesJson)
    statement.bindText(14, entity.evidenceJson)
    statement.bindLong(15, entity.generatedAt)
    // SQLite has no boolean type, so manual is stored as 1 or 0.
    val _tmp: Int = if (entity.manual) 1 else 0
    statement.bindLong(16, _tmp.toLong())
    val _tmpDeletedAt: Long? = entity.deletedAt
    if (_tmpDeletedAt == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpDeletedAt)
    }
    statement.bindText(18, entity.aliasesJson)
  }
}
