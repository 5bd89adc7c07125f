package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.Pair
import kotlin.reflect.KClass

// Room DAO implementation: holds the database handle and the insert adapters, and runs
// the overridden data-access methods of MemoryDao inside database transactions.
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class MemoryDao_Impl(
  private val __db: RoomDatabase,
) : MemoryDao() {
  private val __insertAdapterOfMemoryEventEntity: EntityInsertAdapter<MemoryEventEntity> = object : EntityInsertAdapter<MemoryEventEntity>() {
    // An id of 0 is bound as NULL by nullif, so SQLite assigns a fresh key. Any other id is stored
    // as given, and OR ABORT makes a clashing id fail the statement.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `memory_events` (`id`,`note_id`,`day`,`logged_at`,`raw_speech`,`title`,`time_label`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MemoryEventEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.noteId)
      statement.bindText(3, entity.day)
      statement.bindLong(4, entity.loggedAt)
      statement.bindText(5, entity.rawSpeech)
      statement.bindText(6, entity.title)
      statement.bindText(7, entity.timeLabel)
    }
  }

  private val __insertAdapterOfMemoryItemEntity: EntityInsertAdapter<MemoryItemEntity> = object : EntityInsertAdapter<MemoryItemEntity>() {
    // Same id rule as memory events: 0 means generate a key, anything else is inserted verbatim.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `memory_items` (`id`,`event_id`,`day`,`created_at`,`line_id`,`text`,`hint`,`pinned`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MemoryItemEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.eventId)
      statement.bindText(3, entity.day)
      statement.bindLong(4, entity.createdAt)
      statement.bindText(5, entity.lineId)
      statement.bindText(6, entity.text)
      // hint is the only nullable column written by this adapter. A null value is bound as SQL
      // NULL, never as text.
      val _tmpHint: String? = entity.hint
      if (_tmpHint == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpHint)
      }
      // The pinned Boolean is stored as an integer, true as 1 and false as 0.
      val _tmp: Int = if (entity.pinned) 1 else 0
      statement.bindLong(8, _tmp.toLong())
    }
  }

  private val __insertAdapterOfLlmUsageV2Entity: EntityInsertAdapter<LlmUsageV2Entity> = object : EntityInsertAdapter<LlmUsageV2Entity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `llm_usage_v2` (`id`,`ts`,`kind`,`model`,`in_tokens`,`out_tokens`,`cost_micros`,`source`,`day`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LlmUsageV2Entity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.ts)
      statement.bindText(3, entity.kind)
      statement.bindText(4, entity.model)
      statement.bindLong(5, entity.inTokens)
      statement.bindLong(6, entity.outTokens)
      statement.bindLong(7, entity.costMicros)
      statement.bindText(8, entity.source)
      statement.bindText(9, entity.day)
    }
  }

  private val __insertAdapterOfPendingDigest: EntityInsertAdapter<PendingDigest> = object : EntityInsertAdapter<PendingDigest>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `pending_digests` (`id`,`day`,`enqueued_at`,`reason`,`attempts`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PendingDigest) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.day)
      statement.bindLong(3, entity.enqueuedAt)
      statement.bindText(4, entity.reason)
      // attempts is an Int in the entity and is widened to Long for binding.
      statement.bindLong(5, entity.attempts.toLong())
    }
  }

  /**
   * The flags ask for a writable connection wrapped in a transaction. The returned Long is the id
   * of the inserted row, including a generated one.
   */
  public override suspend fun insertEvent(row: MemoryEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMemoryEventEntity.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * The whole list is inserted in one transaction, so a single rejected row aborts the batch. An
   * empty list writes nothing.
   */
  public override suspend fun insertItems(rows: List<MemoryItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoryItemEntity.insert(_connection, rows)
  }

  protected override suspend fun insertManualItem(row: MemoryItemEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMemoryItemEntity.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun insertUsage(row: LlmUsageV2Entity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLlmUsageV2Entity.insert(_connection, row)
  }

  public override suspend fun insertPendingDigest(row: PendingDigest): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPendingDigest.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun editEvent(
    id: Long,
    title: String,
    summary: String,
    points: String,
    at: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // The base implementation runs several statements. Wrapping the call here makes them commit or
    // roll back as one unit.
    super@MemoryDao_Impl.editEvent(id, title, summary, points, at)
  }

  public override suspend fun restoreEvent(id: Long): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.restoreEvent(id)
  }

  public override suspend fun saveScanned(event: MemoryEventEntity, items: List<MemoryItemEntity>): Int = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.saveScanned(event, items)
  }

  public override suspend fun addManualItems(rows: List<MemoryItemEntity>): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.addManualItems(rows)
  }

  public override suspend fun saveDigest(
    events: List<Pair<MemoryEventEntity, List<Long>>>,
    items: (List<Long>) -> List<MemoryItemEntity>,
    allLineIds: List<Long>,
    at: Long,
    doneHints: List<Pair<Long, Long>>,
    hintCandidates: Set<Long>,
  ): Unit = performInTransactionSuspending(__db) {
    // Every step of the base saveDigest, including each call to items, runs inside this single
    // transaction.
    super@MemoryDao_Impl.saveDigest(events, items, allLineIds, at, doneHints, hintCandidates)
  }

  public override suspend fun dismissDoneHint(id: Long): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.dismissDoneHint(id)
  }

  public companion object {
    /**
     * No type converters are needed by this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
