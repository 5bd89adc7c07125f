/*
 * Binds a PendingDigest into an insert on digest_pending; the caller supplies the text id, since
 * no nullif handling is applied to it.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class PendingDigestInsertAdapter : EntityInsertAdapter<PendingDigest>() {
  /**
   * OR IGNORE drops a digest whose key already exists, so re-queuing the same id keeps the first
   * stored content.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `digest_pending` (`id`,`lineIds`,`content`,`day`,`promptTokens`,`completionTokens`,`thingRevision`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PendingDigest) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.lineIds)
    statement.bindText(3, entity.content)
    statement.bindText(4, entity.day)
    statement.bindLong(5, entity.promptTokens)
    statement.bindLong(6, entity.completionTokens)
    val _tmpthingRevision: Long? = entity.thingRevision
    if (_tmpthingRevision == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpthingRevision)
    }
  }
}
