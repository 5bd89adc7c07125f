/*
 * Converts a MemoryEventEntity into one insert on memory_events. createQuery fixes the column
 * list, and bind fills placeholders 1 to 23 in that same order, so the two must change together.
 * Nullable fields are bound as SQL NULL when absent, and booleans as 1 or 0. OR ABORT makes a
 * duplicate key fail the statement rather than overwrite or skip the row.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MemoryEventInsertAdapter : EntityInsertAdapter<MemoryEventEntity>() {
  /**
   * nullif maps an id of 0 to NULL, so a new entity built with id 0 gets a key from the database,
   * while a nonzero id is inserted as given.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `memory_events` (`id`,`startAt`,`endAt`,`scene`,`title`,`summary`,`pointsJson`,`peopleJson`,`place`,`emotion`,`intensity`,`important`,`deleted`,`createdAt`,`model`,`starred`,`starredAt`,`editedAt`,`originalTitle`,`originalSummary`,`originalPointsJson`,`sourceKind`,`sourcePath`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indexes are 1-based and must match the column order above; for example, entity.scene goes to
   * placeholder 4 because scene is the fourth column.
   */
  protected override fun bind(statement: SQLiteStatement, entity: MemoryEventEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.startAt)
    statement.bindLong(3, entity.endAt)
    statement.bindText(4, entity.scene)
    statement.bindText(5, entity.title)
    statement.bindText(6, entity.summary)
    statement.bindText(7, entity.pointsJson)
    statement.bindText(8, entity.peopleJson)
    // Each nullable field is checked for null first, since bindText and bindLong take non-null
    // values.
    val _tmpplace: String? = entity.place
    if (_tmpplace == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpplace)
    }
    val _tmpemotion: String? = entity.emotion
    if (_tmpemotion == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpemotion)
    }
    val _tmpintensity: Int? = entity.intensity
    if (_tmpintensity == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpintensity.toLong())
    }
    // important true binds 1 at placeholder 12 and false binds 0; deleted and starred follow the
    // same encoding.
    val _tmp: Int = if (entity.important) 1 else 0
    statement.bindLong(12, _tmp.toLong())
    val _tmp_1: Int = if (entity.deleted) 1 else 0
    statement.bindLong(13, _tmp_1.toLong())
    statement.bindLong(14, entity.createdAt)
    statement.bindText(15, entity.model)
    val _tmp_2: Int = if (entity.starred) 1 else 0
    statement.bindLong(16, _tmp_2.toLong())
    val _tmpstarredAt: Long? = entity.starredAt
    if (_tmpstarredAt == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpstarredAt)
    }
    val _tmpeditedAt: Long? = entity.editedAt
    if (_tmpeditedAt == null) {
      statement.bindNull(18)
    } else {
      statement.bindLong(18, _tmpeditedAt)
    }
    val _tmporiginalTitle: String? = entity.originalTitle
    if (_tmporiginalTitle == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmporiginalTitle)
    }
    val _tmporiginalSummary: String? = entity.originalSummary
    if (_tmporiginalSummary == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmporiginalSummary)
    }
    val _tmporiginalPointsJson: String? = entity.originalPointsJson
    if (_tmporiginalPointsJson == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, _tmporiginalPointsJson)
    }
    val _tmpsourceKind: String? = entity.sourceKind
    if (_tmpsourceKind == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmpsourceKind)
    }
    val _tmpsourcePath: String? = entity.sourcePath
    if (_tmpsourcePath == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpsourcePath)
    }
  }
}
