package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room-generated query implementations that read transcript lines, memory items and pending
 * digests from the database and map each row to its entity.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class MemoryDao_Impl(
  __db: RoomDatabase
) : MemoryDao() {
  /**
   * This is the database every query runs against. The flows also use it to watch their listed
   * tables for changes.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override fun doneHintLines(): Flow<List<TranscriptLineEntity>> {
    // The LEFT JOIN keeps lines with no eventId, or whose event row no longer exists, because e.id
    // is then NULL. It drops only lines whose event is soft-deleted. The IN subquery returns each
    // line once, even when several non-deleted items name it as doneHintLineId. Items with a NULL
    // doneHintLineId never match. There is no ORDER BY, so row order is not defined.
    val _sql: String =
        "SELECT l.* FROM transcript_lines l LEFT JOIN memory_events e ON e.id = l.eventId WHERE (e.id IS NULL OR e.deleted = 0) AND l.id IN (SELECT doneHintLineId FROM memory_items WHERE deleted = 0)"
    // The flow re-runs the query whenever any listed table changes. All three tables are read by
    // the SQL, so dropping one would leave the list stale after writes to it. The true flag runs
    // each read inside a transaction.
    return createFlow(__db, true, arrayOf("transcript_lines", "memory_events", "memory_items"))
        {
      _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // Indexes are resolved by name once, before the loop. A missing column throws here
          // rather than producing a misread row. Because the query selects l.* only, "id" refers
          // to the line, not the joined event.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
          val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
          val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
          val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
          val _columnIndexOfSpeakerTag: Int = getColumnIndexOrThrow(_stmt, "speakerTag")
          val _columnIndexOfSpeakerName: Int = getColumnIndexOrThrow(_stmt, "speakerName")
          val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
          val _columnIndexOfDigestedAt: Int = getColumnIndexOrThrow(_stmt, "digestedAt")
          val _columnIndexOfSpeakerScore: Int = getColumnIndexOrThrow(_stmt, "speakerScore")
          val _columnIndexOfSpeakerPersonId: Int = getColumnIndexOrThrow(_stmt, "speakerPersonId")
          val _columnIndexOfSpeakerManual: Int = getColumnIndexOrThrow(_stmt, "speakerManual")
          val _columnIndexOfVoiceInputJson: Int = getColumnIndexOrThrow(_stmt, "voiceInputJson")
          val _columnIndexOfVoiceInputPendingUntil: Int = getColumnIndexOrThrow(_stmt,
              "voiceInputPendingUntil")
          val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
          val _result: MutableList<TranscriptLineEntity> = mutableListOf()
          // step returns false after the last row, so no matches yield an empty list, never null.
          while (_stmt.step()) {
            val _item: TranscriptLineEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpSegmentId: Long
            _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
            val _tmpStartAt: Long
            _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
            val _tmpEndAt: Long
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
            val _tmpText: String
            // text is read without a null check, so this column is expected to be NOT NULL.
            _tmpText = _stmt.getText(_columnIndexOfText)
            val _tmpSpeakerTag: String?
            if (_stmt.isNull(_columnIndexOfSpeakerTag)) {
              _tmpSpeakerTag = null
            } else {
              _tmpSpeakerTag = _stmt.getText(_columnIndexOfSpeakerTag)
            }
            val _tmpSpeakerName: String?
            if (_stmt.isNull(_columnIndexOfSpeakerName)) {
              _tmpSpeakerName = null
            } else {
              _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName)
            }
            val _tmpEventId: Long?
            if (_stmt.isNull(_columnIndexOfEventId)) {
              _tmpEventId = null
            } else {
              _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
            }
            val _tmpDigestedAt: Long?
            if (_stmt.isNull(_columnIndexOfDigestedAt)) {
              _tmpDigestedAt = null
            } else {
              _tmpDigestedAt = _stmt.getLong(_columnIndexOfDigestedAt)
            }
            val _tmpSpeakerScore: Float?
            if (_stmt.isNull(_columnIndexOfSpeakerScore)) {
              _tmpSpeakerScore = null
            } else {
              // The REAL column comes back as a Double and is narrowed to Float. This can drop
              // precision, for example 0.123456789 becomes about 0.12345679.
              _tmpSpeakerScore = _stmt.getDouble(_columnIndexOfSpeakerScore).toFloat()
            }
            val _tmpSpeakerPersonId: Long?
            if (_stmt.isNull(_columnIndexOfSpeakerPersonId)) {
              _tmpSpeakerPersonId = null
            } else {
              _tmpSpeakerPersonId = _stmt.getLong(_columnIndexOfSpeakerPersonId)
            }
            val _tmpSpeakerManual: Boolean
            val _tmp: Int
            // Booleans are stored as integers, and any nonzero value reads as true, so 2 maps to
            // true as well as 1.
            _tmp = _stmt.getLong(_columnIndexOfSpeakerManual).toInt()
            _tmpSpeakerManual = _tmp != 0
            val _tmpVoiceInputJson: String?
            if (_stmt.isNull(_columnIndexOfVoiceInputJson)) {
              _tmpVoiceInputJson = null
            } else {
              _tmpVoiceInputJson = _stmt.getText(_columnIndexOfVoiceInputJson)
            }
            val _tmpVoiceInputPendingUntil: Long?
            if (_stmt.isNull(_columnIndexOfVoiceInputPendingUntil)) {
              _tmpVoiceInputPendingUntil = null
            } else {
              _tmpVoiceInputPendingUntil = _stmt.getLong(_columnIndexOfVoiceInputPendingUntil)
            }
            val _tmpOriginalText: String?
            if (_stmt.isNull(_columnIndexOfOriginalText)) {
              _tmpOriginalText = null
            } else {
              _tmpOriginalText = _stmt.getText(_columnIndexOfOriginalText)
            }
            _item =
                TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
    }
  }

  /**
   * Lists accepted items in the three categories named in the query. An item is skipped if it is
   * soft-deleted, merged into another item, or belongs to a soft-deleted event. Items without an
   * event, or whose event row is gone, are kept.
   */
  public override fun ongoing(): Flow<List<MemoryItemEntity>> {
    // trimMargin strips everything up to and including each leading '|', so the SQL text itself
    // contains no pipe characters.
    val _sql: String = """
        |SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId
        |        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.status = 'Accepted'
        |        AND i.category IN ('待办', '约定', '备忘') ORDER BY i.sortOrder IS NULL, i.sortOrder, i.createdAt DESC, i.id DESC
        """.trimMargin()
    // Both tables in the join must stay listed, so that deleting an event re-emits the list
    // without its items.
    return createFlow(__db, true, arrayOf("memory_items", "memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfDueText: Int = getColumnIndexOrThrow(_stmt, "dueText")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfWho: Int = getColumnIndexOrThrow(_stmt, "who")
        val _columnIndexOfLineId: Int = getColumnIndexOrThrow(_stmt, "lineId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfStatusChangedAt: Int = getColumnIndexOrThrow(_stmt, "statusChangedAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfMergedInto: Int = getColumnIndexOrThrow(_stmt, "mergedInto")
        val _columnIndexOfNoMerge: Int = getColumnIndexOrThrow(_stmt, "noMerge")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfDoneHintLineId: Int = getColumnIndexOrThrow(_stmt, "doneHintLineId")
        val _columnIndexOfDoneHintAt: Int = getColumnIndexOrThrow(_stmt, "doneHintAt")
        val _columnIndexOfDismissedDoneLinesJson: Int = getColumnIndexOrThrow(_stmt,
            "dismissedDoneLinesJson")
        val _columnIndexOfReminderVersion: Int = getColumnIndexOrThrow(_stmt, "reminderVersion")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStrongReminder: Int = getColumnIndexOrThrow(_stmt, "strongReminder")
        // An empty match gives an empty list. The flow still emits it, so observers see the list
        // cleared.
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpCategory: String
          // category, content, status, dismissedDoneLinesJson and origin are read without null
          // checks. Those columns must hold a value in every row.
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpDueText: String?
          if (_stmt.isNull(_columnIndexOfDueText)) {
            _tmpDueText = null
          } else {
            _tmpDueText = _stmt.getText(_columnIndexOfDueText)
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpWho: String?
          if (_stmt.isNull(_columnIndexOfWho)) {
            _tmpWho = null
          } else {
            _tmpWho = _stmt.getText(_columnIndexOfWho)
          }
          val _tmpLineId: Long?
          if (_stmt.isNull(_columnIndexOfLineId)) {
            _tmpLineId = null
          } else {
            _tmpLineId = _stmt.getLong(_columnIndexOfLineId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpStatusChangedAt: Long?
          if (_stmt.isNull(_columnIndexOfStatusChangedAt)) {
            _tmpStatusChangedAt = null
          } else {
            _tmpStatusChangedAt = _stmt.getLong(_columnIndexOfStatusChangedAt)
          }
          val _tmpSortOrder: Long?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          }
          val _tmpMergedInto: Long?
          if (_stmt.isNull(_columnIndexOfMergedInto)) {
            _tmpMergedInto = null
          } else {
            _tmpMergedInto = _stmt.getLong(_columnIndexOfMergedInto)
          }
          val _tmpNoMerge: Boolean
          val _tmp: Int
          // noMerge, deleted and strongReminder are stored as integers, and any nonzero value
          // means true.
          _tmp = _stmt.getLong(_columnIndexOfNoMerge).toInt()
          _tmpNoMerge = _tmp != 0
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          // Always false for rows this query returns, because the WHERE clause requires i.deleted
          // = 0.
          _tmpDeleted = _tmp_1 != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpDoneHintLineId: Long?
          if (_stmt.isNull(_columnIndexOfDoneHintLineId)) {
            _tmpDoneHintLineId = null
          } else {
            _tmpDoneHintLineId = _stmt.getLong(_columnIndexOfDoneHintLineId)
          }
          val _tmpDoneHintAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneHintAt)) {
            _tmpDoneHintAt = null
          } else {
            _tmpDoneHintAt = _stmt.getLong(_columnIndexOfDoneHintAt)
          }
          val _tmpDismissedDoneLinesJson: String
          _tmpDismissedDoneLinesJson = _stmt.getText(_columnIndexOfDismissedDoneLinesJson)
          val _tmpReminderVersion: Long
          _tmpReminderVersion = _stmt.getLong(_columnIndexOfReminderVersion)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceText: String?
          if (_stmt.isNull(_columnIndexOfSourceText)) {
            _tmpSourceText = null
          } else {
            _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
          }
          val _tmpStrongReminder: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStrongReminder).toInt()
          _tmpStrongReminder = _tmp_2 != 0
          // This call is positional and matches the MemoryItemEntity parameter order. Reordering
          // the entity's fields without changing this call would put values in the wrong
          // properties.
          _item =
              MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The lower bound is inclusive, so an item with doneAt equal to from is returned. Rows with NULL
   * doneAt never pass the comparison. Results are newest done first, with id as the tiebreak for
   * equal times.
   */
  public override fun doneItems(from: Long): Flow<List<MemoryItemEntity>> {
    val _sql: String = """
        |SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId
        |        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.status = 'Done'
        |        AND i.category IN ('待办', '约定', '备忘') AND i.doneAt >= ? ORDER BY i.doneAt DESC, i.id DESC
        """.trimMargin()
    return createFlow(__db, true, arrayOf("memory_items", "memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indexes start at 1, and the single placeholder must be bound before the first step.
        var _argIndex: Int = 1
        // from is compared directly with doneAt, so both must use the same time unit.
        _stmt.bindLong(_argIndex, from)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfDueText: Int = getColumnIndexOrThrow(_stmt, "dueText")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfWho: Int = getColumnIndexOrThrow(_stmt, "who")
        val _columnIndexOfLineId: Int = getColumnIndexOrThrow(_stmt, "lineId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfStatusChangedAt: Int = getColumnIndexOrThrow(_stmt, "statusChangedAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfMergedInto: Int = getColumnIndexOrThrow(_stmt, "mergedInto")
        val _columnIndexOfNoMerge: Int = getColumnIndexOrThrow(_stmt, "noMerge")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfDoneHintLineId: Int = getColumnIndexOrThrow(_stmt, "doneHintLineId")
        val _columnIndexOfDoneHintAt: Int = getColumnIndexOrThrow(_stmt, "doneHintAt")
        val _columnIndexOfDismissedDoneLinesJson: Int = getColumnIndexOrThrow(_stmt,
            "dismissedDoneLinesJson")
        val _columnIndexOfReminderVersion: Int = getColumnIndexOrThrow(_stmt, "reminderVersion")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStrongReminder: Int = getColumnIndexOrThrow(_stmt, "strongReminder")
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpDueText: String?
          if (_stmt.isNull(_columnIndexOfDueText)) {
            _tmpDueText = null
          } else {
            _tmpDueText = _stmt.getText(_columnIndexOfDueText)
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpWho: String?
          if (_stmt.isNull(_columnIndexOfWho)) {
            _tmpWho = null
          } else {
            _tmpWho = _stmt.getText(_columnIndexOfWho)
          }
          val _tmpLineId: Long?
          if (_stmt.isNull(_columnIndexOfLineId)) {
            _tmpLineId = null
          } else {
            _tmpLineId = _stmt.getLong(_columnIndexOfLineId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpStatusChangedAt: Long?
          if (_stmt.isNull(_columnIndexOfStatusChangedAt)) {
            _tmpStatusChangedAt = null
          } else {
            _tmpStatusChangedAt = _stmt.getLong(_columnIndexOfStatusChangedAt)
          }
          val _tmpSortOrder: Long?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          }
          val _tmpMergedInto: Long?
          if (_stmt.isNull(_columnIndexOfMergedInto)) {
            _tmpMergedInto = null
          } else {
            _tmpMergedInto = _stmt.getLong(_columnIndexOfMergedInto)
          }
          val _tmpNoMerge: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNoMerge).toInt()
          _tmpNoMerge = _tmp != 0
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          // Always false here, because the query filters on i.deleted = 0.
          _tmpDeleted = _tmp_1 != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpDoneHintLineId: Long?
          if (_stmt.isNull(_columnIndexOfDoneHintLineId)) {
            _tmpDoneHintLineId = null
          } else {
            _tmpDoneHintLineId = _stmt.getLong(_columnIndexOfDoneHintLineId)
          }
          val _tmpDoneHintAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneHintAt)) {
            _tmpDoneHintAt = null
          } else {
            _tmpDoneHintAt = _stmt.getLong(_columnIndexOfDoneHintAt)
          }
          val _tmpDismissedDoneLinesJson: String
          _tmpDismissedDoneLinesJson = _stmt.getText(_columnIndexOfDismissedDoneLinesJson)
          val _tmpReminderVersion: Long
          _tmpReminderVersion = _stmt.getLong(_columnIndexOfReminderVersion)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceText: String?
          if (_stmt.isNull(_columnIndexOfSourceText)) {
            _tmpSourceText = null
          } else {
            _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
          }
          val _tmpStrongReminder: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStrongReminder).toInt()
          _tmpStrongReminder = _tmp_2 != 0
          // This uses the same positional order as the MemoryItemEntity constructor. Keep it in
          // step with the mapping in ongoing.
          _item =
              MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-shot read rather than a Flow, so later changes to digest_pending are not pushed
   * to the caller. The arguments mark it read-only and not wrapped in a transaction. There is no
   * ORDER BY, so callers cannot rely on row order.
   */
  public override suspend fun pendingDigests(): List<PendingDigest> {
    val _sql: String = "SELECT * FROM digest_pending"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLineIds: Int = getColumnIndexOrThrow(_stmt, "lineIds")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfThingRevision: Int = getColumnIndexOrThrow(_stmt, "thingRevision")
        val _result: MutableList<PendingDigest> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingDigest
          val _tmpId: String
          // The id column is read as text, not as a row id number.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLineIds: String
          // lineIds is returned as stored text. This query does not parse or split it.
          _tmpLineIds = _stmt.getText(_columnIndexOfLineIds)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpPromptTokens: Long
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
          val _tmpCompletionTokens: Long
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
          // thingRevision is the only nullable column in PendingDigest. NULL is kept as null
          // rather than being read as 0.
          val _tmpThingRevision: Long?
          if (_stmt.isNull(_columnIndexOfThingRevision)) {
            _tmpThingRevision = null
          } else {
            _tmpThingRevision = _stmt.getLong(_columnIndexOfThingRevision)
          }
          // Arguments are positional, so they must follow the PendingDigest constructor order.
          _item =
              PendingDigest(_tmpId,_tmpLineIds,_tmpContent,_tmpDay,_tmpPromptTokens,_tmpCompletionTokens,_tmpThingRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
