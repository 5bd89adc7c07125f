/*
 * Converts a MemoryItemEntity into one insert on memory_items with 25 columns. bind writes each
 * field to the placeholder matching its position in the createQuery column list, so reordering
 * either side shifts values into the wrong columns. Optional references and timestamps such as
 * eventId, dueAt and mergedInto are stored as NULL when absent, and the three booleans as 1 or 0.
 * OR ABORT fails the insert on a key conflict.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MemoryItemInsertAdapter : EntityInsertAdapter<MemoryItemEntity>() {
  /**
   * nullif turns an id of 0 into NULL so the database supplies the key; other ids are kept and
   * collide with existing rows under ABORT.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `memory_items` (`id`,`eventId`,`category`,`kind`,`content`,`dueText`,`dueAt`,`who`,`lineId`,`status`,`createdAt`,`doneAt`,`statusChangedAt`,`sortOrder`,`mergedInto`,`noMerge`,`deleted`,`editedAt`,`doneHintLineId`,`doneHintAt`,`dismissedDoneLinesJson`,`reminderVersion`,`origin`,`sourceText`,`strongReminder`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MemoryItemEntity) {
    statement.bindLong(1, entity.id)
    // eventId is optional, so null becomes SQL NULL at placeholder 2 instead of reaching bindLong,
    // which needs a non-null Long.
    val _tmpeventId: Long? = entity.eventId
    if (_tmpeventId == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, _tmpeventId)
    }
    statement.bindText(3, entity.category)
    val _tmpkind: String? = entity.kind
    if (_tmpkind == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpkind)
    }
    statement.bindText(5, entity.content)
    val _tmpdueText: String? = entity.dueText
    if (_tmpdueText == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpdueText)
    }
    val _tmpdueAt: Long? = entity.dueAt
    if (_tmpdueAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpdueAt)
    }
    val _tmpwho: String? = entity.who
    if (_tmpwho == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpwho)
    }
    val _tmplineId: Long? = entity.lineId
    if (_tmplineId == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmplineId)
    }
    statement.bindText(10, entity.status)
    statement.bindLong(11, entity.createdAt)
    val _tmpdoneAt: Long? = entity.doneAt
    if (_tmpdoneAt == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpdoneAt)
    }
    val _tmpstatusChangedAt: Long? = entity.statusChangedAt
    if (_tmpstatusChangedAt == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpstatusChangedAt)
    }
    val _tmpsortOrder: Long? = entity.sortOrder
    if (_tmpsortOrder == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpsortOrder)
    }
    val _tmpmergedInto: Long? = entity.mergedInto
    if (_tmpmergedInto == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpmergedInto)
    }
    // noMerge true binds 1 at placeholder 16 and false binds 0; deleted at 17 and strongReminder
    // at 25 use the same encoding.
    val _tmp: Int = if (entity.noMerge) 1 else 0
    statement.bindLong(16, _tmp.toLong())
    val _tmp_1: Int = if (entity.deleted) 1 else 0
    statement.bindLong(17, _tmp_1.toLong())
    val _tmpeditedAt: Long? = entity.editedAt
    if (_tmpeditedAt == null) {
      statement.bindNull(18)
    } else {
      statement.bindLong(18, _tmpeditedAt)
    }
    val _tmpdoneHintLineId: Long? = entity.doneHintLineId
    if (_tmpdoneHintLineId == null) {
      statement.bindNull(19)
    } else {
      statement.bindLong(19, _tmpdoneHintLineId)
    }
    val _tmpdoneHintAt: Long? = entity.doneHintAt
    if (_tmpdoneHintAt == null) {
      statement.bindNull(20)
    } else {
      statement.bindLong(20, _tmpdoneHintAt)
    }
    // dismissedDoneLinesJson, reminderVersion and origin are non-null and bound directly, so the
    // entity must always carry values for them.
    statement.bindText(21, entity.dismissedDoneLinesJson)
    statement.bindLong(22, entity.reminderVersion)
    statement.bindText(23, entity.origin)
    val _tmpsourceText: String? = entity.sourceText
    if (_tmpsourceText == null) {
      statement.bindNull(24)
    } else {
      statement.bindText(24, _tmpsourceText)
    }
    // strongReminder is the last column, placeholder 25, which closes the list that createQuery
    // declares.
    val _tmp_2: Int = if (entity.strongReminder) 1 else 0
    statement.bindLong(25, _tmp_2.toLong())
  }
}
