/*
 * Implements the abstract chat database by handing out one lazily built instance of each DAO and
 * giving Room the steps for opening the file. On a fresh file the open delegate creates all five
 * tables and stamps the identity hash. After migrations it rebuilds the expected shape of each
 * table and compares it with what the file holds, failing the open on the first mismatch. It also
 * registers the five tables with the invalidation tracker so observers hear of writes to them.
 */
package app.garvimex.yuban

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class YubanChatDatabase_Impl : YubanChatDatabase() {
  /**
   * Built on the first call to chat(); lazy's default synchronized mode makes concurrent first
   * calls share the same instance.
   */
  private val _yubanChatDao: Lazy<YubanChatDao> = lazy {
    YubanChatDao_Impl(this)
  }

  /**
   * Same pattern for agents(): one YubanAgentDao_Impl per database, created only when first asked
   * for.
   */
  private val _yubanAgentDao: Lazy<YubanAgentDao> = lazy {
    YubanAgentDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 2 must equal the @Database version; Room compares the first hash with the one
    // kept in room_master_table to spot a schema that changed without a version change.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "c075a35f51a9c91625a967b8dd50ba7f", "2e52f680c2d3479a61fca21a1d14c33b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Boolean fields such as fullyCached are stored as INTEGER, and remoteId and agentId are
        // the only nullable columns; id is the sole primary key column, so the REPLACE upserts
        // collide on it alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `lastSyncedAt` INTEGER NOT NULL, `messageCount` INTEGER NOT NULL, `oldestSyncedAt` INTEGER NOT NULL, `newestSyncedAt` INTEGER NOT NULL, `remoteId` TEXT, `fullyCached` INTEGER NOT NULL, `agentId` TEXT, PRIMARY KEY(`id`))")
        // No foreign key ties conversationId to conversation.id, so the database neither checks
        // nor cascades that link.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `taskId` TEXT, `pending` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `status` TEXT, PRIMARY KEY(`id`))")
        // Serves the DAO queries that filter by conversationId and sort by timestamp; seq, the
        // tie-breaker in those sorts, is not part of the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_conversationId_timestamp` ON `message` (`conversationId`, `timestamp`)")
        // lastActivityAt, createdAt and updatedAt are nullable TEXT, while cachedAt is a NOT NULL
        // INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `yuban_agent` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `role` TEXT NOT NULL, `tone` TEXT NOT NULL, `permissions` TEXT NOT NULL, `modelTier` TEXT NOT NULL, `status` TEXT NOT NULL, `owner` TEXT NOT NULL, `running` INTEGER NOT NULL, `waitingApproval` INTEGER NOT NULL, `total` INTEGER NOT NULL, `lastActivityAt` TEXT, `createdAt` TEXT, `updatedAt` TEXT, `version` INTEGER NOT NULL, `instructions` TEXT NOT NULL, `workspaceRoot` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // token is required, while taskId, expiresAt, createdAt, legacyActionId and decidedAt may
        // be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `yuban_approval` (`id` TEXT NOT NULL, `agentId` TEXT NOT NULL, `taskId` TEXT, `title` TEXT NOT NULL, `impact` TEXT NOT NULL, `kind` TEXT NOT NULL, `source` TEXT NOT NULL, `status` TEXT NOT NULL, `token` TEXT NOT NULL, `expiresAt` TEXT, `createdAt` TEXT, `legacyActionId` TEXT, `decidedAt` INTEGER, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Composite index on agentId then status, so lookups by agent, or by agent and status
        // together, can use it; a lookup by status alone cannot.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_yuban_approval_agentId_status` ON `yuban_approval` (`agentId`, `status`)")
        // Keyed by notificationId; agentId, taskId and approvalId are all nullable, so a link may
        // point at any subset of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `yuban_notification_link` (`notificationId` TEXT NOT NULL, `agentId` TEXT, `taskId` TEXT, `approvalId` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`notificationId`))")
        // Creates Room's bookkeeping table and writes the identity hash into it, which later opens
        // compare against the delegate's first hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c075a35f51a9c91625a967b8dd50ba7f')")
      }

      // Used when Room rebuilds the file, such as on the downgrade the builder allows to be
      // destructive; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `conversation`")
        connection.execSQL("DROP TABLE IF EXISTS `message`")
        connection.execSQL("DROP TABLE IF EXISTS `yuban_agent`")
        connection.execSQL("DROP TABLE IF EXISTS `yuban_approval`")
        connection.execSQL("DROP TABLE IF EXISTS `yuban_notification_link`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Attaches the invalidation tracker to the connection being opened so writes through it
        // can reach observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes any FTS content-sync triggers before migrations alter tables; this schema
        // creates none, so normally nothing is dropped.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Returning false makes Room refuse the open and report the Expected and Found descriptions
      // built below. Tables are checked in a fixed order and the first mismatch returns at once,
      // so problems in later tables are not reported in the same run.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsConversation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, NOT NULL, position in the primary key and
        // expected default; 1 marks id as the single key column, 0 marks a column outside the key.
        _columnsConversation.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("lastSyncedAt", TableInfo.Column("lastSyncedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("messageCount", TableInfo.Column("messageCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("oldestSyncedAt", TableInfo.Column("oldestSyncedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("newestSyncedAt", TableInfo.Column("newestSyncedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false means the column must allow NULL; a migration that added remoteId as NOT NULL
        // would fail this check.
        _columnsConversation.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("fullyCached", TableInfo.Column("fullyCached", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("agentId", TableInfo.Column("agentId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the table must have no foreign keys and no indices, so a migration that
        // adds either makes validation fail.
        val _foreignKeysConversation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversation: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConversation: TableInfo = TableInfo("conversation", _columnsConversation,
            _foreignKeysConversation, _indicesConversation)
        // Reads the table's actual columns, foreign keys and indices from the open connection; a
        // table missing from the file yields no columns and so never matches.
        val _existingConversation: TableInfo = read(connection, "conversation")
        // Equality compares column names, NOT NULL flags, key positions and type affinity rather
        // than exact type text; a null expected default means any DEFAULT clause on the file's
        // column is accepted.
        if (!_infoConversation.equals(_existingConversation)) {
          // The message names the table and its entity class and puts the expected description
          // above the one read from the file.
          return RoomOpenDelegate.ValidationResult(false, """
              |conversation(app.garvimex.yuban.YubanConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversation + """
              |
              | Found:
              |""".trimMargin() + _existingConversation)
        }
        // The message table is checked the same way, this time with its single index included.
        val _columnsMessage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessage.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("taskId", TableInfo.Column("taskId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("pending", TableInfo.Column("pending", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("status", TableInfo.Column("status", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessage: MutableSet<TableInfo.Index> = mutableSetOf()
        // false marks the index as non-unique; its name, column list and sort orders must all
        // match the index built in createAllTables.
        _indicesMessage.add(TableInfo.Index("index_message_conversationId_timestamp", false,
            listOf("conversationId", "timestamp"), listOf("ASC", "ASC")))
        val _infoMessage: TableInfo = TableInfo("message", _columnsMessage, _foreignKeysMessage,
            _indicesMessage)
        val _existingMessage: TableInfo = read(connection, "message")
        if (!_infoMessage.equals(_existingMessage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message(app.garvimex.yuban.YubanMessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessage + """
              |
              | Found:
              |""".trimMargin() + _existingMessage)
        }
        // yuban_agent has eighteen columns and no indices, with id again the only key column.
        val _columnsYubanAgent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsYubanAgent.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("tone", TableInfo.Column("tone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("permissions", TableInfo.Column("permissions", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("modelTier", TableInfo.Column("modelTier", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // running and waitingApproval are INTEGER NOT NULL, so a migration adding them to a table
        // with rows has to give them a default.
        _columnsYubanAgent.put("running", TableInfo.Column("running", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("waitingApproval", TableInfo.Column("waitingApproval", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("total", TableInfo.Column("total", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // lastActivityAt, createdAt and updatedAt accept NULL, unlike cachedAt below, which is a
        // required INTEGER.
        _columnsYubanAgent.put("lastActivityAt", TableInfo.Column("lastActivityAt", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("instructions", TableInfo.Column("instructions", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("workspaceRoot", TableInfo.Column("workspaceRoot", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanAgent.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysYubanAgent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesYubanAgent: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoYubanAgent: TableInfo = TableInfo("yuban_agent", _columnsYubanAgent,
            _foreignKeysYubanAgent, _indicesYubanAgent)
        val _existingYubanAgent: TableInfo = read(connection, "yuban_agent")
        if (!_infoYubanAgent.equals(_existingYubanAgent)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |yuban_agent(app.garvimex.yuban.YubanAgentEntity).
              | Expected:
              |""".trimMargin() + _infoYubanAgent + """
              |
              | Found:
              |""".trimMargin() + _existingYubanAgent)
        }
        // For yuban_approval, agentId and token are required, while taskId, expiresAt, createdAt,
        // legacyActionId and decidedAt accept NULL.
        val _columnsYubanApproval: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsYubanApproval.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("agentId", TableInfo.Column("agentId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("taskId", TableInfo.Column("taskId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("impact", TableInfo.Column("impact", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("token", TableInfo.Column("token", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("expiresAt", TableInfo.Column("expiresAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("legacyActionId", TableInfo.Column("legacyActionId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // decidedAt is an INTEGER that may be NULL, unlike the TEXT expiresAt and createdAt above.
        _columnsYubanApproval.put("decidedAt", TableInfo.Column("decidedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanApproval.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysYubanApproval: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesYubanApproval: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must match the agentId, status index from createAllTables by name, uniqueness, column
        // order and sort order.
        _indicesYubanApproval.add(TableInfo.Index("index_yuban_approval_agentId_status", false,
            listOf("agentId", "status"), listOf("ASC", "ASC")))
        val _infoYubanApproval: TableInfo = TableInfo("yuban_approval", _columnsYubanApproval,
            _foreignKeysYubanApproval, _indicesYubanApproval)
        val _existingYubanApproval: TableInfo = read(connection, "yuban_approval")
        if (!_infoYubanApproval.equals(_existingYubanApproval)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |yuban_approval(app.garvimex.yuban.YubanApprovalEntity).
              | Expected:
              |""".trimMargin() + _infoYubanApproval + """
              |
              | Found:
              |""".trimMargin() + _existingYubanApproval)
        }
        // yuban_notification_link is keyed by notificationId rather than id and declares no
        // indices.
        val _columnsYubanNotificationLink: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsYubanNotificationLink.put("notificationId", TableInfo.Column("notificationId",
            "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanNotificationLink.put("agentId", TableInfo.Column("agentId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanNotificationLink.put("taskId", TableInfo.Column("taskId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanNotificationLink.put("approvalId", TableInfo.Column("approvalId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // createdAt is a required INTEGER here, unlike the nullable TEXT createdAt in the agent
        // and approval tables.
        _columnsYubanNotificationLink.put("createdAt", TableInfo.Column("createdAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysYubanNotificationLink: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesYubanNotificationLink: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoYubanNotificationLink: TableInfo = TableInfo("yuban_notification_link",
            _columnsYubanNotificationLink, _foreignKeysYubanNotificationLink,
            _indicesYubanNotificationLink)
        val _existingYubanNotificationLink: TableInfo = read(connection, "yuban_notification_link")
        if (!_infoYubanNotificationLink.equals(_existingYubanNotificationLink)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |yuban_notification_link(app.garvimex.yuban.YubanNotificationLinkEntity).
              | Expected:
              |""".trimMargin() + _infoYubanNotificationLink + """
              |
              | Found:
              |""".trimMargin() + _existingYubanNotificationLink)
        }
        // Reached only when all five tables match; null means there is no mismatch to report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because there are no FTS shadow tables or views; a table left out of the
   * list below would not notify observers of writes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "conversation", "message",
        "yuban_agent", "yuban_approval", "yuban_notification_link")
  }

  public override fun clearAllTables() {
    // Deletes every row from the five tables while keeping their schema; false says no foreign
    // keys need switching off first, matching the empty foreign-key sets checked above.
    super.performClear(false, "conversation", "message", "yuban_agent", "yuban_approval",
        "yuban_notification_link")
  }

  /**
   * Maps each DAO to the converter classes its implementation declares, so Room can check that the
   * converters they need are available.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(YubanChatDao::class, YubanChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(YubanAgentDao::class, YubanAgentDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs, so every version step depends on the migrations passed to the
   * builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list for the same reason, so Room adds nothing to the builder's
       * migrations.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the cached DAO from the lazy field, so every call after the first gets the same
   * object.
   */
  public override fun chat(): YubanChatDao = _yubanChatDao.value

  public override fun agents(): YubanAgentDao = _yubanAgentDao.value
}
