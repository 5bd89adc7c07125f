/*
 * Binds things, thing records and watch state into SQLite statements for Room's insert and update
 * adapters. bindThing and bindRecord fill the placeholders in the exact order of the column lists.
 * Each update adapter reuses them and then binds the id again into its WHERE slot. Booleans are
 * stored as 1 or 0, and nullable fields bind NULL. Both entity inserts pass the id through nullif,
 * while watch state rows replace the row with the same key.
 */
package app.garvimex.things

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/*
 * The insert and update adapters ThingDao_Impl uses for things, thing_records and
 * thing_watch_state. Column lists follow ThingSchema; nullable fields bind NULL.
 */

private fun SQLiteStatement.bindLongOrNull(index: Int, value: Long?) {
  // Both helpers bind SQL NULL for a null value instead of a number or text.
  if (value == null) bindNull(index) else bindLong(index, value)
}

private fun SQLiteStatement.bindTextOrNull(index: Int, value: String?) {
  if (value == null) bindNull(index) else bindText(index, value)
}

/**
 * Indices 1 to 7 follow the column list of the things INSERT and UPDATE. Changing either statement
 * means renumbering here.
 */
private fun bindThing(statement: SQLiteStatement, entity: ThingRow) {
  statement.bindLong(1, entity.id)
  statement.bindText(2, entity.name)
  statement.bindText(3, entity.aliasesJson)
  statement.bindText(4, entity.owner)
  statement.bindLong(5, entity.createdAt)
  statement.bindLong(6, entity.updatedAt)
  // The deleted flag is stored as the integer 1 or 0.
  statement.bindLong(7, if (entity.deleted) 1L else 0L)
}

/**
 * 17 slots in the order of the thing_records column list. The nullable columns go through the
 * OrNull helpers.
 */
private fun bindRecord(statement: SQLiteStatement, entity: ThingRecordRow) {
  statement.bindLong(1, entity.id)
  statement.bindLongOrNull(2, entity.thingId)
  statement.bindText(3, entity.name)
  statement.bindText(4, entity.action)
  statement.bindTextOrNull(5, entity.place)
  statement.bindTextOrNull(6, entity.who)
  statement.bindText(7, entity.owner)
  statement.bindLong(8, entity.at)
  statement.bindLongOrNull(9, entity.sourceLineId)
  statement.bindTextOrNull(10, entity.sourceText)
  statement.bindText(11, entity.status)
  statement.bindText(12, entity.origin)
  // The explicit flag is stored as 1 or 0.
  statement.bindLong(13, if (entity.explicit) 1L else 0L)
  statement.bindLongOrNull(14, entity.sameAsId)
  statement.bindLong(15, entity.createdAt)
  statement.bindLongOrNull(16, entity.acceptedAt)
  statement.bindText(17, entity.aliasesJson)
}

/** An id of 0 becomes NULL, so SQLite assigns a fresh one. */
internal class ThingRowInsertAdapter : EntityInsertAdapter<ThingRow>() {
  /**
   * OR ABORT makes an insert with an existing nonzero id fail instead of overwriting the row.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `things` (`id`,`name`,`aliasesJson`,`owner`,`createdAt`,`updatedAt`,`deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ThingRow) = bindThing(statement, entity)
}

internal class ThingRecordRowInsertAdapter : EntityInsertAdapter<ThingRecordRow>() {
  /**
   * Same id rule as things: only the first placeholder is wrapped in nullif.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `thing_records` (`id`,`thingId`,`name`,`action`,`place`,`who`,`owner`,`at`,`sourceLineId`,`sourceText`,`status`,`origin`,`explicit`,`sameAsId`,`createdAt`,`acceptedAt`,`aliasesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ThingRecordRow) = bindRecord(statement, entity)
}

/** The watch state is one row per slot; writing it again replaces it. */
internal class ThingWatchStateInsertAdapter : EntityInsertAdapter<ThingWatchState>() {
  /**
   * OR REPLACE deletes any row that conflicts on a unique key before inserting.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `thing_watch_state` (`slot`,`watermark`,`enabled`,`revision`,`failedEnd`,`failures`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ThingWatchState) {
    // slot and failures are Ints widened to Long for binding.
    statement.bindLong(1, entity.slot.toLong())
    statement.bindLong(2, entity.watermark)
    statement.bindLong(3, if (entity.enabled) 1L else 0L)
    statement.bindLong(4, entity.revision)
    statement.bindLongOrNull(5, entity.failedEnd)
    statement.bindLong(6, entity.failures.toLong())
  }
}

/** Rewrites every column of the row with the same id. */
internal class ThingRowUpdateAdapter : EntityDeleteOrUpdateAdapter<ThingRow>() {
  /**
   * The SET also rewrites id, with the same value that the WHERE matches.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `things` SET `id` = ?,`name` = ?,`aliasesJson` = ?,`owner` = ?,`createdAt` = ?,`updatedAt` = ?,`deleted` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: ThingRow) {
    bindThing(statement, entity)
    // Slot 8 is the WHERE id. With the same id bound in slot 1, the row keeps its key.
    statement.bindLong(8, entity.id)
  }
}

internal class ThingRecordRowUpdateAdapter : EntityDeleteOrUpdateAdapter<ThingRecordRow>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `thing_records` SET `id` = ?,`thingId` = ?,`name` = ?,`action` = ?,`place` = ?,`who` = ?,`owner` = ?,`at` = ?,`sourceLineId` = ?,`sourceText` = ?,`status` = ?,`origin` = ?,`explicit` = ?,`sameAsId` = ?,`createdAt` = ?,`acceptedAt` = ?,`aliasesJson` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: ThingRecordRow) {
    bindRecord(statement, entity)
    // Slot 18 is the WHERE id, after the 17 SET columns.
    statement.bindLong(18, entity.id)
  }
}
