package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.garvimex.usage.UsagePurpose
import javax.`annotation`.processing.Generated

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
@Generated("androidx.room.RoomProcessor")
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao() {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun setItemsStatus(
    ids: List<Long>,
    status: String,
    at: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.setItemsStatus(ids, status, at)
  }

  public override suspend fun rememberDigest(row: PendingDigest): Boolean = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.rememberDigest(row)
  }

  public override suspend fun addUsage(
    day: String,
    prompt: Long,
    completion: Long,
    purpose: UsagePurpose,
  ): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.addUsage(day, prompt, completion, purpose)
  }

  public override suspend fun rhythmSnapshot(start: Long, end: Long): RhythmSnapshot =
      performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.rhythmSnapshot(start, end)
  }

  public override suspend fun reorder(ids: List<Long>): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.reorder(ids)
  }

  public override suspend fun setStarred(
    id: Long,
    starred: Boolean,
    at: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.setStarred(id, starred, at)
  }

  public override suspend fun repairMergedItems(): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.repairMergedItems()
  }

  public override suspend fun deleteEvent(id: Long): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.deleteEvent(id)
  }

  public override suspend fun event(id: Long): MemoryEventEntity? {
    val _sql: String = "SELECT * FROM memory_events WHERE id = ? AND deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
        val _result: MemoryEventEntity?
        if (_stmt.step()) {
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
          val _tmpIntensity: Int?
          if (_stmt.isNull(_columnIndexOfIntensity)) {
            _tmpIntensity = null
          } else {
            _tmpIntensity = _stmt.getLong(_columnIndexOfIntensity).toInt()
          }
          val _tmpImportant: Boolean
          _tmpImportant = _stmt.getLong(_columnIndexOfImportant).toInt() != 0
          val _tmpDeleted: Boolean
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpStarred: Boolean
          _tmpStarred = _stmt.getLong(_columnIndexOfStarred).toInt() != 0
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
          _result = MemoryEventEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpScene,_tmpTitle,_tmpSummary,_tmpPointsJson,_tmpPeopleJson,_tmpPlace,_tmpEmotion,_tmpIntensity,_tmpImportant,_tmpDeleted,_tmpCreatedAt,_tmpModel,_tmpStarred,_tmpStarredAt,_tmpEditedAt,_tmpOriginalTitle,_tmpOriginalSummary,_tmpOriginalPointsJson,_tmpSourceKind,_tmpSourcePath)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
