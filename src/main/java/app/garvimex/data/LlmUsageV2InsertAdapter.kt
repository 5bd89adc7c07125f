/*
 * Turns an LlmUsageV2Entity into a bound insert on llm_usage_v2, with placeholders 1 to 5
 * following the column list.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class LlmUsageV2InsertAdapter : EntityInsertAdapter<LlmUsageV2Entity>() {
  /**
   * OR IGNORE skips a row whose day and purpose pair already exists, keeping the stored counts.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `llm_usage_v2` (`day`,`purpose`,`promptTokens`,`completionTokens`,`calls`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LlmUsageV2Entity) {
    statement.bindText(1, entity.day)
    statement.bindText(2, entity.purpose)
    statement.bindLong(3, entity.promptTokens)
    statement.bindLong(4, entity.completionTokens)
    statement.bindLong(5, entity.calls.toLong())
  }
}
