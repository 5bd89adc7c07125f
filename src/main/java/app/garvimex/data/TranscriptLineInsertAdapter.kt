/*
 * Inserts a TranscriptLineEntity into transcript_lines, binding each of its fifteen properties to
 * the placeholder at the same position in the column list. Nullable properties become SQL NULL
 * when null. speakerScore is widened from Float to Double, and speakerManual is stored as 1 or 0.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class TranscriptLineInsertAdapter : EntityInsertAdapter<TranscriptLineEntity>() {
  /**
   * nullif(?, 0) maps the entity's default id 0 to NULL, so SQLite generates the next rowid; a
   * nonzero id is inserted as given. OR ABORT makes a key conflict fail the insert.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `transcript_lines` (`id`,`segmentId`,`startAt`,`endAt`,`text`,`speakerTag`,`speakerName`,`eventId`,`digestedAt`,`speakerScore`,`speakerPersonId`,`speakerManual`,`voiceInputJson`,`voiceInputPendingUntil`,`originalText`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TranscriptLineEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.segmentId)
    statement.bindLong(3, entity.startAt)
    statement.bindLong(4, entity.endAt)
    statement.bindText(5, entity.text)
    val _tmpspeakerTag: String? = entity.speakerTag
    if (_tmpspeakerTag == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpspeakerTag)
    }
    val _tmpspeakerName: String? = entity.speakerName
    if (_tmpspeakerName == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpspeakerName)
    }
    val _tmpeventId: Long? = entity.eventId
    if (_tmpeventId == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpeventId)
    }
    val _tmpdigestedAt: Long? = entity.digestedAt
    if (_tmpdigestedAt == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpdigestedAt)
    }
    val _tmpspeakerScore: Float? = entity.speakerScore
    if (_tmpspeakerScore == null) {
      statement.bindNull(10)
    } else {
      // The Float is widened to Double before binding. For example, 0.85f is stored as about
      // 0.8500000238, not exactly 0.85, so equality checks against a literal can miss.
      statement.bindDouble(10, _tmpspeakerScore.toDouble())
    }
    val _tmpspeakerPersonId: Long? = entity.speakerPersonId
    if (_tmpspeakerPersonId == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpspeakerPersonId)
    }
    // speakerManual is never NULL in the table: true is stored as 1, false as 0.
    val _tmp: Int = if (entity.speakerManual) 1 else 0
    statement.bindLong(12, _tmp.toLong())
    val _tmpvoiceInputJson: String? = entity.voiceInputJson
    if (_tmpvoiceInputJson == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpvoiceInputJson)
    }
    val _tmpvoiceInputPendingUntil: Long? = entity.voiceInputPendingUntil
    if (_tmpvoiceInputPendingUntil == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpvoiceInputPendingUntil)
    }
    val _tmporiginalText: String? = entity.originalText
    if (_tmporiginalText == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmporiginalText)
    }
  }
}
