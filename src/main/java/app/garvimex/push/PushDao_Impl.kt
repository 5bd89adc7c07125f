/*
 * Loads the rows of several app tables out of a Room database as plain entity objects. It does
 * this through a concrete subclass of PushDao. Each list method prepares one SQL statement on a
 * read-only connection, resolves the column positions it needs, steps through the result rows
 * building one object per row, and closes the statement in a finally block. The snapshot method
 * instead runs the inherited PushDao.snapshot inside a single transaction, so every query that
 * base implementation issues shares that transaction. The only state held between calls is the
 * database handle passed in at construction.
 */
package app.garvimex.push

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.ReviewEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow
import kotlin.reflect.KClass

/**
 * Implements the abstract queries of PushDao against the given RoomDatabase, which is kept in __db
 * and passed to every perform helper; each call opens and releases its own statement, so separate
 * calls share nothing except this handle.
 */
internal class PushDao_Impl(
    private val __db: RoomDatabase,
) : PushDao() {
    /**
     * Overrides snapshot only to add a transaction boundary: performInTransactionSuspending runs
     * the block inside one database transaction, and the work itself is done by the parent class.
     */
    public override suspend fun snapshot(start: Long, withLines: Boolean): PushSnapshot =
        performInTransactionSuspending(__db) {
            // The super call must name PushDao_Impl explicitly because it sits inside a lambda;
            // without super this would call the override again and recurse until the stack ran
            // out.
            super@PushDao_Impl.snapshot(start, withLines)
        }

    /**
     * Returns one PushLineOrigin per transcript line, pairing the line id with its eventId; unlike
     * lines, it applies no segment-status filter and no time bound, and it sets no ORDER BY, so
     * row order is whatever SQLite produces.
     */
    public override suspend fun lineOrigins(): List<PushLineOrigin> {
        // Only the two needed columns are selected, which is why the loop below reads them by
        // fixed positions 0 and 1 instead of looking columns up by name.
        val _sql: String = "SELECT id, eventId FROM transcript_lines"
        // The flags tell Room to run the block on a read-only connection (true) without opening a
        // transaction (false); the same pair is used by every list query in this class.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // buildList collects into a mutable list and returns it read-only; if the table is
                // empty, step is false at once and an empty list comes back.
                buildList {
                    while (_stmt.step()) {
                        val _item: PushLineOrigin
                        // Position 0 is id and position 1 is eventId, matching the SELECT order; a
                        // NULL eventId becomes a Kotlin null rather than 0, because getLong on a
                        // NULL column would not tell the two apart.
                        _item = PushLineOrigin(
                            _stmt.getLong(0),
                            if (_stmt.isNull(1)) null else _stmt.getLong(1),
                        )
                        add(_item)
                    }
                }
            } finally {
                // Closing in finally releases the prepared statement even when step or a column
                // read throws, so a failed query does not leave the statement open on the
                // connection.
                _stmt.close()
            }
        }
    }

    /**
     * Returns every row of memory_events as MemoryEventEntity, including rows whose deleted flag
     * is set; the flag is read into the entity, and filtering is left to the caller.
     */
    public override suspend fun events(): List<MemoryEventEntity> {
        // The id is a tiebreaker for equal start times: events with startAt 1000 and ids 7 and 3
        // come back as 3 then 7, so repeated calls give a stable order.
        val _sql: String = "SELECT * FROM memory_events ORDER BY startAt, id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Positions are looked up by name because SELECT * fixes no column order;
                // getColumnIndexOrThrow throws when a column is missing, so a schema without one
                // of these columns fails here rather than reading the wrong value.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
                val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
                val _columnIndexOfScene: Int = getColumnIndexOrThrow(_stmt, "scene")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
                val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
                val _columnIndexOfPeopleJson: Int = getColumnIndexOrThrow(_stmt, "peopleJson")
                val _columnIndexOfPlace: Int = getColumnIndexOrThrow(_stmt, "place")
                val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
                val _columnIndexOfIntensity: Int = getColumnIndexOrThrow(_stmt, "intensity")
                val _columnIndexOfImportant: Int = getColumnIndexOrThrow(_stmt, "important")
                val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
                val _columnIndexOfStarred: Int = getColumnIndexOrThrow(_stmt, "starred")
                val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
                val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
                val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
                val _columnIndexOfOriginalSummary: Int = getColumnIndexOrThrow(_stmt, "originalSummary")
                val _columnIndexOfOriginalPointsJson: Int = getColumnIndexOrThrow(_stmt, "originalPointsJson")
                val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
                val _columnIndexOfSourcePath: Int = getColumnIndexOrThrow(_stmt, "sourcePath")
                // An ordinary mutable list is filled and returned as-is; no rows gives an empty
                // list, never null.
                val _result: MutableList<MemoryEventEntity> = mutableListOf()
                // Each step advances to the next result row and returns false after the last one,
                // which ends the loop.
                while (_stmt.step()) {
                    val _item: MemoryEventEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpStartAt: Long
                    _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
                    val _tmpEndAt: Long
                    _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
                    val _tmpScene: String
                    _tmpScene = _stmt.getText(_columnIndexOfScene)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpSummary: String
                    _tmpSummary = _stmt.getText(_columnIndexOfSummary)
                    val _tmpPointsJson: String
                    _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
                    val _tmpPeopleJson: String
                    _tmpPeopleJson = _stmt.getText(_columnIndexOfPeopleJson)
                    // Each nullable column follows the same pattern: isNull is checked first so a
                    // NULL becomes Kotlin null instead of the 0 or default that the typed getter
                    // would return.
                    val _tmpPlace: String?
                    if (_stmt.isNull(_columnIndexOfPlace)) {
                        _tmpPlace = null
                    } else {
                        _tmpPlace = _stmt.getText(_columnIndexOfPlace)
                    }
                    val _tmpEmotion: String?
                    if (_stmt.isNull(_columnIndexOfEmotion)) {
                        _tmpEmotion = null
                    } else {
                        _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
                    }
                    // Intensity is stored as an integer and read as a Long, then narrowed with
                    // toInt, which keeps the low 32 bits; values such as 3 pass through unchanged.
                    val _tmpIntensity: Int?
                    if (_stmt.isNull(_columnIndexOfIntensity)) {
                        _tmpIntensity = null
                    } else {
                        _tmpIntensity = _stmt.getLong(_columnIndexOfIntensity).toInt()
                    }
                    // Booleans are stored as integers and read back as "not zero": 0 gives false,
                    // while 1, or any other nonzero value such as 2, gives true. The same rule
                    // applies to deleted and starred just below.
                    val _tmpImportant: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfImportant).toInt()
                    _tmpImportant = _tmp != 0
                    val _tmpDeleted: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
                    _tmpDeleted = _tmp_1 != 0
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpModel: String
                    _tmpModel = _stmt.getText(_columnIndexOfModel)
                    val _tmpStarred: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfStarred).toInt()
                    _tmpStarred = _tmp_2 != 0
                    val _tmpStarredAt: Long?
                    if (_stmt.isNull(_columnIndexOfStarredAt)) {
                        _tmpStarredAt = null
                    } else {
                        _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
                    }
                    val _tmpEditedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEditedAt)) {
                        _tmpEditedAt = null
                    } else {
                        _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
                    }
                    val _tmpOriginalTitle: String?
                    if (_stmt.isNull(_columnIndexOfOriginalTitle)) {
                        _tmpOriginalTitle = null
                    } else {
                        _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
                    }
                    val _tmpOriginalSummary: String?
                    if (_stmt.isNull(_columnIndexOfOriginalSummary)) {
                        _tmpOriginalSummary = null
                    } else {
                        _tmpOriginalSummary = _stmt.getText(_columnIndexOfOriginalSummary)
                    }
                    val _tmpOriginalPointsJson: String?
                    if (_stmt.isNull(_columnIndexOfOriginalPointsJson)) {
                        _tmpOriginalPointsJson = null
                    } else {
                        _tmpOriginalPointsJson = _stmt.getText(_columnIndexOfOriginalPointsJson)
                    }
                    val _tmpSourceKind: String?
                    if (_stmt.isNull(_columnIndexOfSourceKind)) {
                        _tmpSourceKind = null
                    } else {
                        _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
                    }
                    val _tmpSourcePath: String?
                    if (_stmt.isNull(_columnIndexOfSourcePath)) {
                        _tmpSourcePath = null
                    } else {
                        _tmpSourcePath = _stmt.getText(_columnIndexOfSourcePath)
                    }
                    // Arguments are passed by position, so their order must match the
                    // MemoryEventEntity constructor exactly; adding, removing or reordering a
                    // field in the entity requires the same change here and in the index lookups
                    // above.
                    _item = MemoryEventEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpScene,_tmpTitle,_tmpSummary,_tmpPointsJson,_tmpPeopleJson,_tmpPlace,_tmpEmotion,_tmpIntensity,_tmpImportant,_tmpDeleted,_tmpCreatedAt,_tmpModel,_tmpStarred,_tmpStarredAt,_tmpEditedAt,_tmpOriginalTitle,_tmpOriginalSummary,_tmpOriginalPointsJson,_tmpSourceKind,_tmpSourcePath)
                    _result.add(_item)
                }
                // The list is the last expression of the try block, so it becomes the lambda's
                // result, and through it the method's return value; the finally block runs before
                // it is returned.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the memory items that are not deleted and whose event, if any, is not deleted,
     * ordered by creation time with id as tiebreaker.
     */
    public override suspend fun items(): List<MemoryItemEntity> {
        // The LEFT JOIN keeps items that have no event. With eventId NULL, or an eventId with no
        // matching memory_events row, e.id is NULL and the item stays if i.deleted = 0. An item
        // whose event 5 has deleted = 1 is dropped, even if the item itself is not deleted.
        val _sql: String =
            "SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 ORDER BY i.createdAt, i.id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Only i.* is selected, so the names id, deleted, createdAt and editedAt resolve
                // to the item's own columns and never to the joined event's columns of the same
                // name.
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
                val _columnIndexOfDismissedDoneLinesJson: Int = getColumnIndexOrThrow(_stmt, "dismissedDoneLinesJson")
                val _columnIndexOfReminderVersion: Int = getColumnIndexOrThrow(_stmt, "reminderVersion")
                val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
                val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
                val _columnIndexOfStrongReminder: Int = getColumnIndexOrThrow(_stmt, "strongReminder")
                // Rows arrive already filtered and sorted by SQL; the loop only maps columns to
                // fields and does no further filtering.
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
                    // noMerge, deleted and strongReminder use the nonzero-means-true conversion.
                    // Because the query requires i.deleted = 0, the deleted field is false for
                    // every item this method returns.
                    val _tmpNoMerge: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfNoMerge).toInt()
                    _tmpNoMerge = _tmp != 0
                    val _tmpDeleted: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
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
                    // dismissedDoneLinesJson, reminderVersion and origin are read without an
                    // isNull check, so they are treated as always present; only the columns
                    // checked with isNull can come back as null.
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
                    // The MemoryItemEntity constructor takes these 25 values in this exact order;
                    // any change to the entity's parameter list has to be mirrored here and in the
                    // column lookups.
                    _item = MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns skill cards that have not been soft-deleted, ordered by their at timestamp with id
     * breaking ties.
     */
    public override suspend fun cards(): List<SkillCardRow> {
        // A card counts as deleted when deletedAt holds a value, so the filter is IS NULL and not
        // a comparison with 0; a card with deletedAt 0 is still excluded.
        val _sql: String =
            "SELECT * FROM skill_cards WHERE deletedAt IS NULL ORDER BY at, id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSkillId: Int = getColumnIndexOrThrow(_stmt, "skillId")
                val _columnIndexOfSkillVersion: Int = getColumnIndexOrThrow(_stmt, "skillVersion")
                val _columnIndexOfSkillName: Int = getColumnIndexOrThrow(_stmt, "skillName")
                val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfEntity: Int = getColumnIndexOrThrow(_stmt, "entity")
                val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
                val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
                val _columnIndexOfFieldsJson: Int = getColumnIndexOrThrow(_stmt, "fieldsJson")
                val _columnIndexOfValuesJson: Int = getColumnIndexOrThrow(_stmt, "valuesJson")
                val _columnIndexOfEvidenceJson: Int = getColumnIndexOrThrow(_stmt, "evidenceJson")
                val _columnIndexOfGeneratedAt: Int = getColumnIndexOrThrow(_stmt, "generatedAt")
                val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
                val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
                val _columnIndexOfAliasesJson: Int = getColumnIndexOrThrow(_stmt, "aliasesJson")
                val _result: MutableList<SkillCardRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SkillCardRow
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpSkillId: String
                    _tmpSkillId = _stmt.getText(_columnIndexOfSkillId)
                    val _tmpSkillVersion: Int
                    // skillVersion is read as a Long and narrowed to Int with toInt, the same way
                    // intensity is handled in events.
                    _tmpSkillVersion = _stmt.getLong(_columnIndexOfSkillVersion).toInt()
                    val _tmpSkillName: String
                    _tmpSkillName = _stmt.getText(_columnIndexOfSkillName)
                    val _tmpIcon: String
                    _tmpIcon = _stmt.getText(_columnIndexOfIcon)
                    val _tmpDate: Long
                    _tmpDate = _stmt.getLong(_columnIndexOfDate)
                    val _tmpEntity: String
                    _tmpEntity = _stmt.getText(_columnIndexOfEntity)
                    val _tmpAt: Long
                    _tmpAt = _stmt.getLong(_columnIndexOfAt)
                    val _tmpEndAt: Long?
                    if (_stmt.isNull(_columnIndexOfEndAt)) {
                        _tmpEndAt = null
                    } else {
                        _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
                    }
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpSummary: String
                    _tmpSummary = _stmt.getText(_columnIndexOfSummary)
                    val _tmpFieldsJson: String
                    _tmpFieldsJson = _stmt.getText(_columnIndexOfFieldsJson)
                    val _tmpValuesJson: String
                    _tmpValuesJson = _stmt.getText(_columnIndexOfValuesJson)
                    val _tmpEvidenceJson: String
                    _tmpEvidenceJson = _stmt.getText(_columnIndexOfEvidenceJson)
                    val _tmpGeneratedAt: Long
                    _tmpGeneratedAt = _stmt.getLong(_columnIndexOfGeneratedAt)
                    val _tmpManual: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfManual).toInt()
                    _tmpManual = _tmp != 0
                    // Because the WHERE clause keeps only rows with deletedAt IS NULL, this branch
                    // always takes the null path, and every returned SkillCardRow has a null
                    // deletedAt.
                    val _tmpDeletedAt: Long?
                    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                        _tmpDeletedAt = null
                    } else {
                        _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
                    }
                    val _tmpAliasesJson: String
                    _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
                    // SkillCardRow gets its 18 values by position, in the same order as the column
                    // lookups at the top of the method.
                    _item = SkillCardRow(_tmpId,_tmpSkillId,_tmpSkillVersion,_tmpSkillName,_tmpIcon,_tmpDate,_tmpEntity,_tmpAt,_tmpEndAt,_tmpTitle,_tmpSummary,_tmpFieldsJson,_tmpValuesJson,_tmpEvidenceJson,_tmpGeneratedAt,_tmpManual,_tmpDeletedAt,_tmpAliasesJson)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every review row, with no filter, ordered by startDate then id.
     */
    public override suspend fun reviews(): List<ReviewEntity> {
        // startDate is read below as text, so ORDER BY compares the stored strings character by
        // character and not as numbers; rows that share a startDate are ordered by id.
        val _sql: String = "SELECT * FROM reviews ORDER BY startDate, id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
                val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
                val _columnIndexOfBrief: Int = getColumnIndexOrThrow(_stmt, "brief")
                val _columnIndexOfSectionsJson: Int = getColumnIndexOrThrow(_stmt, "sectionsJson")
                val _columnIndexOfGeneratedAt: Int = getColumnIndexOrThrow(_stmt, "generatedAt")
                val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
                val _result: MutableList<ReviewEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ReviewEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    // Both date columns are read as plain strings and passed through unparsed; no
                    // check is made on their format here.
                    val _tmpStartDate: String
                    _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
                    val _tmpEndDate: String
                    _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
                    val _tmpBrief: String
                    _tmpBrief = _stmt.getText(_columnIndexOfBrief)
                    val _tmpSectionsJson: String
                    _tmpSectionsJson = _stmt.getText(_columnIndexOfSectionsJson)
                    val _tmpGeneratedAt: Long
                    _tmpGeneratedAt = _stmt.getLong(_columnIndexOfGeneratedAt)
                    val _tmpModel: String
                    _tmpModel = _stmt.getText(_columnIndexOfModel)
                    // ReviewEntity receives its eight values positionally, matching the lookup
                    // order above.
                    _item = ReviewEntity(_tmpId,_tmpType,_tmpStartDate,_tmpEndDate,_tmpBrief,_tmpSectionsJson,_tmpGeneratedAt,_tmpModel)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the transcript lines whose start time is at or after start and whose segment has
     * status 'Done', in time order with id as tiebreaker.
     */
    public override suspend fun lines(start: Long): List<TranscriptLineEntity> {
        // The inner JOIN drops any line whose segmentId matches no segments row, as well as lines
        // whose segment has any status other than the exact text 'Done'. The bound is inclusive:
        // with start = 1000, a line at 1000 is kept and one at 999 is not.
        val _sql: String =
            "SELECT l.* FROM transcript_lines l JOIN segments s ON s.id = l.segmentId WHERE s.status = 'Done' AND l.startAt >= ? ORDER BY l.startAt, l.id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // SQLite parameter indices start at 1, so the single ? in the query is bound at
                // index 1; start is bound before any step, so the filter applies from the first
                // row.
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, start)
                // As in items, l.* limits the result to transcript_lines columns, so id and status
                // lookups cannot collide with columns from segments.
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
                val _columnIndexOfVoiceInputPendingUntil: Int = getColumnIndexOrThrow(_stmt, "voiceInputPendingUntil")
                val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
                val _result: MutableList<TranscriptLineEntity> = mutableListOf()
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
                    // speakerScore is read as a double and narrowed to Float, so a stored 0.1
                    // comes back as the nearest Float; NULL stays null instead of becoming 0.0.
                    val _tmpSpeakerScore: Float?
                    if (_stmt.isNull(_columnIndexOfSpeakerScore)) {
                        _tmpSpeakerScore = null
                    } else {
                        _tmpSpeakerScore = _stmt.getDouble(_columnIndexOfSpeakerScore).toFloat()
                    }
                    val _tmpSpeakerPersonId: Long?
                    if (_stmt.isNull(_columnIndexOfSpeakerPersonId)) {
                        _tmpSpeakerPersonId = null
                    } else {
                        _tmpSpeakerPersonId = _stmt.getLong(_columnIndexOfSpeakerPersonId)
                    }
                    // speakerManual uses the nonzero-means-true conversion: 0 is false and any
                    // other stored integer is true.
                    val _tmpSpeakerManual: Boolean
                    val _tmp: Int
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
                    // TranscriptLineEntity takes these 15 values positionally, in the same order
                    // as the column lookups at the start of the method.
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
     * The companion exposes only the converter list that Room asks this implementation for.
     */
    public companion object {
        /**
         * Returns an empty list: every column here is read with the statement's own long, double,
         * text and null accessors, so no converter classes are needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
