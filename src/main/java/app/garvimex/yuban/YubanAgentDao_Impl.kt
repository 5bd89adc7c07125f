/*
 * Caches agent, approval and notification-link rows in a Room database and reads them back, each
 * public method running one SQL statement through performSuspending on a connection Room supplies.
 * Writes go through three insert adapters built once in init, each pairing an INSERT OR REPLACE
 * query with a bind step that fills its numbered placeholders in column order. Reads prepare a
 * SELECT, resolve column indexes by name, then step through rows and rebuild entities
 * positionally. Reads ask for a read-only connection without a transaction, and writes for a
 * writable one inside a transaction. Prune methods delete rows older than a caller-given cutoff.
 */
package app.garvimex.yuban

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements YubanAgentDao over the RoomDatabase passed in, holding no mutable state beyond that
 * database reference and the three insert adapters assigned once in init.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class YubanAgentDao_Impl(
  __db: RoomDatabase,
) : YubanAgentDao {
  /**
   * Database whose connections every method borrows through performSuspending; nothing in this
   * class closes it.
   */
  private val __db: RoomDatabase

  /**
   * Reused by every upsertAgents call, so the agent query text and its binding order are defined
   * in one place.
   */
  private val __insertAdapterOfYubanAgentEntity: EntityInsertAdapter<YubanAgentEntity>

  /**
   * Reused by every upsertApprovals call; holds the approval query and its fourteen-column binding
   * order.
   */
  private val __insertAdapterOfYubanApprovalEntity: EntityInsertAdapter<YubanApprovalEntity>

  /**
   * Reused by upsertNotificationLink for its single-row insert.
   */
  private val __insertAdapterOfYubanNotificationLinkEntity:
      EntityInsertAdapter<YubanNotificationLinkEntity>
  /**
   * The fields are vals assigned here, so each adapter is set before any method can reach it.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE means a row that clashes with an existing key or unique column removes the
    // old row and writes the new one, so an upsert overwrites every listed column instead of
    // merging, and the caller must pass a complete entity.
    this.__insertAdapterOfYubanAgentEntity = object : EntityInsertAdapter<YubanAgentEntity>() {
      // The column list and the bind indexes below must match one to one: placeholder 1 is id and
      // placeholder 18 is cachedAt, so adding a column means adding a placeholder and a bind call
      // at the same position.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `yuban_agent` (`id`,`name`,`role`,`tone`,`permissions`,`modelTier`,`status`,`owner`,`running`,`waitingApproval`,`total`,`lastActivityAt`,`createdAt`,`updatedAt`,`version`,`instructions`,`workspaceRoot`,`cachedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indexes are 1-based, as SQLite requires. The Int counters and version are widened to Long
      // because the statement has only a long binder, so no value changes on the way in.
      protected override fun bind(statement: SQLiteStatement, entity: YubanAgentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.role)
        statement.bindText(4, entity.tone)
        statement.bindText(5, entity.permissions)
        statement.bindText(6, entity.modelTier)
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.owner)
        statement.bindLong(9, entity.running.toLong())
        statement.bindLong(10, entity.waitingApproval.toLong())
        statement.bindLong(11, entity.total.toLong())
        // Each nullable timestamp is copied to a local so the null check and the bind read the
        // same value; null becomes SQL NULL rather than text, and agents() and agent() turn it
        // back into null.
        val _tmpLastActivityAt: String? = entity.lastActivityAt
        if (_tmpLastActivityAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastActivityAt)
        }
        val _tmpCreatedAt: String? = entity.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpCreatedAt)
        }
        val _tmpUpdatedAt: String? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpUpdatedAt)
        }
        statement.bindLong(15, entity.version.toLong())
        statement.bindText(16, entity.instructions)
        statement.bindText(17, entity.workspaceRoot)
        // cachedAt is the number pruneAgents compares with its cutoff and the key agents() sorts
        // by, newest first.
        statement.bindLong(18, entity.cachedAt)
      }
    }
    // The approval adapter follows the same pattern with a different table and column set.
    this.__insertAdapterOfYubanApprovalEntity = object :
        EntityInsertAdapter<YubanApprovalEntity>() {
      // Fourteen placeholders, mapped in the same order as the column list.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `yuban_approval` (`id`,`agentId`,`taskId`,`title`,`impact`,`kind`,`source`,`status`,`token`,`expiresAt`,`createdAt`,`legacyActionId`,`decidedAt`,`cachedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // taskId, expiresAt, createdAt, legacyActionId and decidedAt may be null, and each is bound
      // as SQL NULL when it is.
      protected override fun bind(statement: SQLiteStatement, entity: YubanApprovalEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.agentId)
        val _tmpTaskId: String? = entity.taskId
        if (_tmpTaskId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTaskId)
        }
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.impact)
        statement.bindText(6, entity.kind)
        statement.bindText(7, entity.source)
        statement.bindText(8, entity.status)
        statement.bindText(9, entity.token)
        val _tmpExpiresAt: String? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpExpiresAt)
        }
        val _tmpCreatedAt: String? = entity.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpCreatedAt)
        }
        val _tmpLegacyActionId: String? = entity.legacyActionId
        if (_tmpLegacyActionId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLegacyActionId)
        }
        // decidedAt is bound with bindLong, unlike the text timestamps above, so SQL compares it
        // numerically; markDecided later overwrites this same column in place.
        val _tmpDecidedAt: Long? = entity.decidedAt
        if (_tmpDecidedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpDecidedAt)
        }
        // cachedAt has no null branch because the entity field is a non-null Long.
        statement.bindLong(14, entity.cachedAt)
      }
    }
    // The notification-link adapter writes a five-column row keyed by the notification id that the
    // lookup and delete methods filter on.
    this.__insertAdapterOfYubanNotificationLinkEntity = object :
        EntityInsertAdapter<YubanNotificationLinkEntity>() {
      // agentId, taskId and approvalId are each optional, so a link may point at any mix of them,
      // including none.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `yuban_notification_link` (`notificationId`,`agentId`,`taskId`,`approvalId`,`createdAt`) VALUES (?,?,?,?,?)"

      // createdAt here is a Long, unlike the text createdAt of agents and approvals, and it is the
      // value pruneNotificationLinks compares numerically.
      protected override fun bind(statement: SQLiteStatement, entity: YubanNotificationLinkEntity) {
        statement.bindText(1, entity.notificationId)
        val _tmpAgentId: String? = entity.agentId
        if (_tmpAgentId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpAgentId)
        }
        val _tmpTaskId: String? = entity.taskId
        if (_tmpTaskId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTaskId)
        }
        val _tmpApprovalId: String? = entity.approvalId
        if (_tmpApprovalId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpApprovalId)
        }
        // The link's createdAt is bound as a number, so a cutoff passed to pruneNotificationLinks
        // must use the same numeric scale.
        statement.bindLong(5, entity.createdAt)
      }
    }
  }

  /**
   * Runs inside a writable transaction, so if a bind or step throws partway, the rows already
   * written in this call roll back with it. An empty list opens the transaction and writes
   * nothing.
   */
  public override suspend fun upsertAgents(rows: List<YubanAgentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfYubanAgentEntity.insert(_connection, rows)
  }

  /**
   * Replacing an approval writes every column from the incoming entity, so a new entity whose
   * decidedAt is null also clears a decidedAt set earlier by markDecided.
   */
  public override suspend fun upsertApprovals(rows: List<YubanApprovalEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfYubanApprovalEntity.insert(_connection, rows)
  }

  /**
   * Writes one link using the single-entity insert overload, still wrapped in a transaction.
   */
  public override suspend fun upsertNotificationLink(row: YubanNotificationLinkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfYubanNotificationLinkEntity.insert(_connection, row)
  }

  /**
   * Returns every cached agent with the newest cachedAt first; an empty table yields an empty
   * list, not null. SQLite does not fix the order among rows with equal cachedAt.
   */
  public override suspend fun agents(): List<YubanAgentEntity> {
    val _sql: String = "SELECT * FROM yuban_agent ORDER BY cachedAt DESC"
    // The arguments true, false request a read-only connection with no transaction, which is
    // enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or getter throws, so the
      // prepared statement is released before the connection goes back.
      try {
        // Column positions are resolved by name once, before stepping, so the loop does not depend
        // on the order in which SELECT * returns columns; a missing column throws here before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTone: Int = getColumnIndexOrThrow(_stmt, "tone")
        val _columnIndexOfPermissions: Int = getColumnIndexOrThrow(_stmt, "permissions")
        val _columnIndexOfModelTier: Int = getColumnIndexOrThrow(_stmt, "modelTier")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRunning: Int = getColumnIndexOrThrow(_stmt, "running")
        val _columnIndexOfWaitingApproval: Int = getColumnIndexOrThrow(_stmt, "waitingApproval")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfWorkspaceRoot: Int = getColumnIndexOrThrow(_stmt, "workspaceRoot")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // Starts empty and gains one entity per row, so the list's order is the ORDER BY order.
        val _result: MutableList<YubanAgentEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: YubanAgentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTone: String
          _tmpTone = _stmt.getText(_columnIndexOfTone)
          val _tmpPermissions: String
          _tmpPermissions = _stmt.getText(_columnIndexOfPermissions)
          val _tmpModelTier: String
          _tmpModelTier = _stmt.getText(_columnIndexOfModelTier)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRunning: Int
          // Integer columns come back as Long and are narrowed with toInt(), which keeps only the
          // low 32 bits: a stored 4294967301 would read as 5.
          _tmpRunning = _stmt.getLong(_columnIndexOfRunning).toInt()
          val _tmpWaitingApproval: Int
          _tmpWaitingApproval = _stmt.getLong(_columnIndexOfWaitingApproval).toInt()
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          // isNull is checked before getText, so a NULL column yields Kotlin null rather than
          // going through the text getter.
          val _tmpLastActivityAt: String?
          if (_stmt.isNull(_columnIndexOfLastActivityAt)) {
            _tmpLastActivityAt = null
          } else {
            _tmpLastActivityAt = _stmt.getText(_columnIndexOfLastActivityAt)
          }
          val _tmpCreatedAt: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpInstructions: String
          _tmpInstructions = _stmt.getText(_columnIndexOfInstructions)
          val _tmpWorkspaceRoot: String
          _tmpWorkspaceRoot = _stmt.getText(_columnIndexOfWorkspaceRoot)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          // Arguments are positional and must follow YubanAgentEntity's constructor order;
          // swapping two String fields would still compile and silently misplace data.
          _item = YubanAgentEntity(_tmpId,_tmpName,_tmpRole,_tmpTone,_tmpPermissions,_tmpModelTier,_tmpStatus,_tmpOwner,_tmpRunning,_tmpWaitingApproval,_tmpTotal,_tmpLastActivityAt,_tmpCreatedAt,_tmpUpdatedAt,_tmpVersion,_tmpInstructions,_tmpWorkspaceRoot,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one agent by id and returns null when no row matches.
   */
  public override suspend fun agent(id: String): YubanAgentEntity? {
    val _sql: String = "SELECT * FROM yuban_agent WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter, not spliced into the SQL text, so any characters in it
        // are matched literally.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTone: Int = getColumnIndexOrThrow(_stmt, "tone")
        val _columnIndexOfPermissions: Int = getColumnIndexOrThrow(_stmt, "permissions")
        val _columnIndexOfModelTier: Int = getColumnIndexOrThrow(_stmt, "modelTier")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRunning: Int = getColumnIndexOrThrow(_stmt, "running")
        val _columnIndexOfWaitingApproval: Int = getColumnIndexOrThrow(_stmt, "waitingApproval")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfWorkspaceRoot: Int = getColumnIndexOrThrow(_stmt, "workspaceRoot")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // Assigned in exactly one branch below. With no matching row, step() returns false and the
        // result is null; if several rows matched, only the first would be read.
        val _result: YubanAgentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTone: String
          _tmpTone = _stmt.getText(_columnIndexOfTone)
          val _tmpPermissions: String
          _tmpPermissions = _stmt.getText(_columnIndexOfPermissions)
          val _tmpModelTier: String
          _tmpModelTier = _stmt.getText(_columnIndexOfModelTier)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRunning: Int
          _tmpRunning = _stmt.getLong(_columnIndexOfRunning).toInt()
          val _tmpWaitingApproval: Int
          _tmpWaitingApproval = _stmt.getLong(_columnIndexOfWaitingApproval).toInt()
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpLastActivityAt: String?
          if (_stmt.isNull(_columnIndexOfLastActivityAt)) {
            _tmpLastActivityAt = null
          } else {
            _tmpLastActivityAt = _stmt.getText(_columnIndexOfLastActivityAt)
          }
          val _tmpCreatedAt: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpInstructions: String
          _tmpInstructions = _stmt.getText(_columnIndexOfInstructions)
          val _tmpWorkspaceRoot: String
          _tmpWorkspaceRoot = _stmt.getText(_columnIndexOfWorkspaceRoot)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          // Built with the same positional mapping as in agents(), so a change to one mapping must
          // be repeated in the other.
          _result = YubanAgentEntity(_tmpId,_tmpName,_tmpRole,_tmpTone,_tmpPermissions,_tmpModelTier,_tmpStatus,_tmpOwner,_tmpRunning,_tmpWaitingApproval,_tmpTotal,_tmpLastActivityAt,_tmpCreatedAt,_tmpUpdatedAt,_tmpVersion,_tmpInstructions,_tmpWorkspaceRoot,_tmpCachedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists one agent's approvals, newest createdAt first. Because createdAt is text, the order is
   * by string comparison: in DESC order "9" sorts above "10". Rows whose createdAt is NULL come
   * last, because SQLite treats NULL as smaller than any value.
   */
  public override suspend fun approvals(agentId: String): List<YubanApprovalEntity> {
    val _sql: String = "SELECT * FROM yuban_approval WHERE agentId = ? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // agentId is the only filter, so an unknown agent id gives an empty list.
        _stmt.bindText(_argIndex, agentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAgentId: Int = getColumnIndexOrThrow(_stmt, "agentId")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImpact: Int = getColumnIndexOrThrow(_stmt, "impact")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLegacyActionId: Int = getColumnIndexOrThrow(_stmt, "legacyActionId")
        val _columnIndexOfDecidedAt: Int = getColumnIndexOrThrow(_stmt, "decidedAt")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // Collects rows in query order; an agent with no approvals returns this empty list.
        val _result: MutableList<YubanApprovalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: YubanApprovalEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAgentId: String
          _tmpAgentId = _stmt.getText(_columnIndexOfAgentId)
          val _tmpTaskId: String?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImpact: String
          _tmpImpact = _stmt.getText(_columnIndexOfImpact)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpExpiresAt: String?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getText(_columnIndexOfExpiresAt)
          }
          val _tmpCreatedAt: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmpLegacyActionId: String?
          if (_stmt.isNull(_columnIndexOfLegacyActionId)) {
            _tmpLegacyActionId = null
          } else {
            _tmpLegacyActionId = _stmt.getText(_columnIndexOfLegacyActionId)
          }
          val _tmpDecidedAt: Long?
          if (_stmt.isNull(_columnIndexOfDecidedAt)) {
            _tmpDecidedAt = null
          } else {
            // decidedAt is read with getLong to match how bind wrote it, so it stays numeric on
            // the way out.
            _tmpDecidedAt = _stmt.getLong(_columnIndexOfDecidedAt)
          }
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          // Fourteen positional arguments in YubanApprovalEntity constructor order; approval()
          // builds the entity the same way.
          _item = YubanApprovalEntity(_tmpId,_tmpAgentId,_tmpTaskId,_tmpTitle,_tmpImpact,_tmpKind,_tmpSource,_tmpStatus,_tmpToken,_tmpExpiresAt,_tmpCreatedAt,_tmpLegacyActionId,_tmpDecidedAt,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one approval by id, or null when none matches.
   */
  public override suspend fun approval(id: String): YubanApprovalEntity? {
    val _sql: String = "SELECT * FROM yuban_approval WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAgentId: Int = getColumnIndexOrThrow(_stmt, "agentId")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImpact: Int = getColumnIndexOrThrow(_stmt, "impact")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLegacyActionId: Int = getColumnIndexOrThrow(_stmt, "legacyActionId")
        val _columnIndexOfDecidedAt: Int = getColumnIndexOrThrow(_stmt, "decidedAt")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // Assigned once in the branch below; with no matching row it stays null, and only the
        // first matching row would be read.
        val _result: YubanApprovalEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAgentId: String
          _tmpAgentId = _stmt.getText(_columnIndexOfAgentId)
          val _tmpTaskId: String?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImpact: String
          _tmpImpact = _stmt.getText(_columnIndexOfImpact)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpExpiresAt: String?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getText(_columnIndexOfExpiresAt)
          }
          val _tmpCreatedAt: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmpLegacyActionId: String?
          if (_stmt.isNull(_columnIndexOfLegacyActionId)) {
            _tmpLegacyActionId = null
          } else {
            _tmpLegacyActionId = _stmt.getText(_columnIndexOfLegacyActionId)
          }
          val _tmpDecidedAt: Long?
          if (_stmt.isNull(_columnIndexOfDecidedAt)) {
            _tmpDecidedAt = null
          } else {
            _tmpDecidedAt = _stmt.getLong(_columnIndexOfDecidedAt)
          }
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = YubanApprovalEntity(_tmpId,_tmpAgentId,_tmpTaskId,_tmpTitle,_tmpImpact,_tmpKind,_tmpSource,_tmpStatus,_tmpToken,_tmpExpiresAt,_tmpCreatedAt,_tmpLegacyActionId,_tmpDecidedAt,_tmpCachedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the link stored for a notification id, returning null if none exists, including after
   * deleteNotificationLink or pruneNotificationLinks has removed it.
   */
  public override suspend fun notificationLink(notificationId: String): YubanNotificationLinkEntity? {
    val _sql: String = "SELECT * FROM yuban_notification_link WHERE notificationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, notificationId)
        val _columnIndexOfNotificationId: Int = getColumnIndexOrThrow(_stmt, "notificationId")
        val _columnIndexOfAgentId: Int = getColumnIndexOrThrow(_stmt, "agentId")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfApprovalId: Int = getColumnIndexOrThrow(_stmt, "approvalId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Only the first row is read; with no match, step() returns false and the result is null.
        val _result: YubanNotificationLinkEntity?
        if (_stmt.step()) {
          val _tmpNotificationId: String
          _tmpNotificationId = _stmt.getText(_columnIndexOfNotificationId)
          val _tmpAgentId: String?
          if (_stmt.isNull(_columnIndexOfAgentId)) {
            _tmpAgentId = null
          } else {
            _tmpAgentId = _stmt.getText(_columnIndexOfAgentId)
          }
          val _tmpTaskId: String?
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          }
          val _tmpApprovalId: String?
          if (_stmt.isNull(_columnIndexOfApprovalId)) {
            _tmpApprovalId = null
          } else {
            _tmpApprovalId = _stmt.getText(_columnIndexOfApprovalId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Five positional arguments in YubanNotificationLinkEntity constructor order, with the
          // three optional ids kept as null when the columns are NULL.
          _result = YubanNotificationLinkEntity(_tmpNotificationId,_tmpAgentId,_tmpTaskId,_tmpApprovalId,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes agents whose cachedAt is strictly below the cutoff: with before = 1000, a row cached
   * at 999 is deleted and a row cached at 1000 is kept. Matching no rows is not an error.
   */
  public override suspend fun pruneAgents(before: Long): Unit {
    val _sql: String = "DELETE FROM yuban_agent WHERE cachedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        // step() executes the DELETE once, and its boolean result is discarded, so the caller
        // learns nothing about how many rows were removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets an approval's status and decidedAt in one UPDATE and leaves the other columns as stored.
   * An id with no row updates nothing and raises no error.
   */
  public override suspend fun markDecided(
    id: String,
    status: String,
    at: Long,
  ): Unit {
    // Both columns change in one statement inside a transaction, so a reader never sees the new
    // status paired with the old decidedAt.
    val _sql: String = "UPDATE yuban_approval SET status = ?, decidedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders follow their order in the SQL text: 1 is status, 2 is decidedAt and 3 is
        // the id in the WHERE clause, so reordering the SQL means renumbering these binds.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, at)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the link for one notification id; calling it for an absent id changes nothing and does
   * not throw.
   */
  public override suspend fun deleteNotificationLink(notificationId: String): Unit {
    val _sql: String = "DELETE FROM yuban_notification_link WHERE notificationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, notificationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops links whose numeric createdAt is strictly below the cutoff, so a link created exactly at
   * before is kept. Agent and approval rows are not touched.
   */
  public override suspend fun pruneNotificationLinks(before: Long): Unit {
    val _sql: String = "DELETE FROM yuban_notification_link WHERE createdAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO depends on. The list is empty because every column here
   * is read and written directly as String, Int or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
