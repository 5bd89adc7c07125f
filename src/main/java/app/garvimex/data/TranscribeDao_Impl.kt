/*
 * Maps the segments, transcript_lines, asr_usage and asr_attempts tables, and reads of
 * memory_events, to entity objects for the TranscribeDao contract through Room's SQLite driver
 * API. Single-statement methods run through performSuspending, which lends one connection; they
 * prepare a statement, bind arguments by 1-based position, step it and close it in finally. Flow
 * methods use createFlow and query again whenever a listed table changes. Several inherited
 * operations are wrapped in performInTransactionSuspending so everything their parent body writes
 * commits or rolls back together. Segment rows move between text statuses such as Pending,
 * Running, Failed, Quiet and Abandoned through the UPDATE statements here.
 */
package app.garvimex.data

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Silences warnings for patterns that recur below, such as unchecked casts, underscore-prefixed
 * local names and lambda parameters that go unused.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
	"RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
/**
 * Every statement runs against the RoomDatabase passed in; the four adapters set up in init keep
 * their SQL text and binding code for as long as this object lives.
 */
public class TranscribeDao_Impl(
	__db: RoomDatabase,
) : TranscribeDao() {
	/**
	 * Single database handle for every method here; connections, transactions and the table-change
	 * tracking that drives the Flow queries all come from it.
	 */
	private val __db: RoomDatabase

	/**
	 * Inserts transcript_lines rows and aborts on a constraint conflict; insertLines hands it
	 * whole batches.
	 */
	private val __insertAdapterOfTranscriptLineEntity: EntityInsertAdapter<TranscriptLineEntity>

	/**
	 * Inserts asr_usage rows but skips any row that conflicts with an existing one, so insertUsage
	 * can be called for a key that is already stored without raising an error.
	 */
	private val __insertAdapterOfAsrUsageEntity: EntityInsertAdapter<AsrUsageEntity>

	/**
	 * Inserts one asr_attempts row per call to attempt, with the same abort-on-conflict rule as
	 * the line adapter.
	 */
	private val __insertAdapterOfAsrAttemptEntity: EntityInsertAdapter<AsrAttemptEntity>

	/**
	 * Rewrites every column of a segments row matched by id; update is its only user here.
	 */
	private val __updateAdapterOfSegmentEntity: EntityDeleteOrUpdateAdapter<SegmentEntity>
	/**
	 * The adapters are built once here; in each one the numbered parameters in the SQL string and
	 * the positions passed to bind must line up exactly, or values land in the wrong columns with
	 * no error whenever the types happen to match.
	 */
	init {
		this.__db = __db
		this.__insertAdapterOfTranscriptLineEntity = object : EntityInsertAdapter<TranscriptLineEntity>() {
			// nullif(?, 0) turns an id of 0 into NULL, so a line object built with id 0 is stored
			// without an explicit id and the database assigns one; any other id is written as
			// given, and OR ABORT makes a clash with an existing key throw instead of overwriting
			// the stored row.
			protected override fun createQuery(): String = "INSERT OR ABORT INTO `transcript_lines` (`id`,`segmentId`,`startAt`,`endAt`,`text`,`speakerTag`,`speakerName`,`eventId`,`digestedAt`,`speakerScore`,`speakerPersonId`,`speakerManual`,`voiceInputJson`,`voiceInputPendingUntil`,`originalText`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

			// Positions 1 to 15 follow the column list above; each nullable property is bound as
			// SQL NULL when absent rather than as 0 or an empty value, which keeps IS NULL and IS
			// NOT NULL tests such as the one in voiceInputs meaningful.
			protected override fun bind(statement: SQLiteStatement, entity: TranscriptLineEntity) {
				statement.bindLong(1, entity.id)
				statement.bindLong(2, entity.segmentId)
				statement.bindLong(3, entity.startAt)
				statement.bindLong(4, entity.endAt)
				statement.bindText(5, entity.text)
				val _tmpSpeakerTag: String? = entity.speakerTag
				if (_tmpSpeakerTag == null) {
					statement.bindNull(6)
				} else {
					statement.bindText(6, _tmpSpeakerTag)
				}
				val _tmpSpeakerName: String? = entity.speakerName
				if (_tmpSpeakerName == null) {
					statement.bindNull(7)
				} else {
					statement.bindText(7, _tmpSpeakerName)
				}
				val _tmpEventId: Long? = entity.eventId
				if (_tmpEventId == null) {
					statement.bindNull(8)
				} else {
					statement.bindLong(8, _tmpEventId)
				}
				val _tmpDigestedAt: Long? = entity.digestedAt
				if (_tmpDigestedAt == null) {
					statement.bindNull(9)
				} else {
					statement.bindLong(9, _tmpDigestedAt)
				}
				val _tmpSpeakerScore: Float? = entity.speakerScore
				if (_tmpSpeakerScore == null) {
					statement.bindNull(10)
				} else {
					// The Float score is widened to Double for binding; readers narrow it back
					// with toFloat, and since a widened Float narrows back to the same value, the
					// round trip loses nothing.
					statement.bindDouble(10, _tmpSpeakerScore.toDouble())
				}
				val _tmpSpeakerPersonId: Long? = entity.speakerPersonId
				if (_tmpSpeakerPersonId == null) {
					statement.bindNull(11)
				} else {
					statement.bindLong(11, _tmpSpeakerPersonId)
				}
				// speakerManual is stored as 1 or 0; every reader in this class treats any
				// non-zero value as true.
				val _tmp: Int = if (entity.speakerManual) 1 else 0
				statement.bindLong(12, _tmp.toLong())
				val _tmpVoiceInputJson: String? = entity.voiceInputJson
				if (_tmpVoiceInputJson == null) {
					statement.bindNull(13)
				} else {
					statement.bindText(13, _tmpVoiceInputJson)
				}
				val _tmpVoiceInputPendingUntil: Long? = entity.voiceInputPendingUntil
				if (_tmpVoiceInputPendingUntil == null) {
					statement.bindNull(14)
				} else {
					statement.bindLong(14, _tmpVoiceInputPendingUntil)
				}
				val _tmpOriginalText: String? = entity.originalText
				if (_tmpOriginalText == null) {
					statement.bindNull(15)
				} else {
					statement.bindText(15, _tmpOriginalText)
				}
			}
		}
		this.__insertAdapterOfAsrUsageEntity = object : EntityInsertAdapter<AsrUsageEntity>() {
			// OR IGNORE means a second insert for a key that already exists leaves the stored
			// sentMillis untouched and raises nothing; adding to an existing total is done by
			// addUsage instead.
			protected override fun createQuery(): String = "INSERT OR IGNORE INTO `asr_usage` (`day`,`sentMillis`) VALUES (?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: AsrUsageEntity) {
				statement.bindText(1, entity.day)
				statement.bindLong(2, entity.sentMillis)
			}
		}
		this.__insertAdapterOfAsrAttemptEntity = object : EntityInsertAdapter<AsrAttemptEntity>() {
			// Attempt ids follow the same nullif rule as transcript lines, so 0 lets the database
			// assign the id; recentAttempts and the newest-attempt test in abandonOldAudio both
			// rank attempts by this id.
			protected override fun createQuery(): String = "INSERT OR ABORT INTO `asr_attempts` (`id`,`segmentId`,`at`,`result`,`errorType`,`elapsedMillis`,`sentMillis`,`logId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: AsrAttemptEntity) {
				statement.bindLong(1, entity.id)
				// segmentId may be NULL, so an attempt can be stored with no segment; such rows
				// are never matched by deleteAttempts, whose filter is segmentId = ?.
				val _tmpSegmentId: Long? = entity.segmentId
				if (_tmpSegmentId == null) {
					statement.bindNull(2)
				} else {
					statement.bindLong(2, _tmpSegmentId)
				}
				statement.bindLong(3, entity.at)
				// result is required text while errorType may be NULL; abandonOldAudio compares
				// the newest attempt's errorType with the literal 'Audio', so the exact spelling
				// written here matters there.
				statement.bindText(4, entity.result)
				val _tmpErrorType: String? = entity.errorType
				if (_tmpErrorType == null) {
					statement.bindNull(5)
				} else {
					statement.bindText(5, _tmpErrorType)
				}
				statement.bindLong(6, entity.elapsedMillis)
				statement.bindLong(7, entity.sentMillis)
				val _tmpLogId: String? = entity.logId
				if (_tmpLogId == null) {
					statement.bindNull(8)
				} else {
					statement.bindText(8, _tmpLogId)
				}
			}
		}
		this.__updateAdapterOfSegmentEntity = object : EntityDeleteOrUpdateAdapter<SegmentEntity>() {
			// The SET list includes id itself, fed from the same property as the WHERE clause, so
			// the key never changes; if no row has that id the statement changes nothing and
			// raises no error.
			protected override fun createQuery(): String = "UPDATE OR ABORT `segments` SET `id` = ?,`startAt` = ?,`endAt` = ?,`sourceId` = ?,`path` = ?,`sizeBytes` = ?,`status` = ?,`attempts` = ?,`nextRetryAt` = ?,`error` = ?,`completedAt` = ?,`logId` = ?,`sentMillis` = ?,`voiceprintProcessedAt` = ?,`playbackMillis` = ?,`firstFailedAt` = ?,`asrSource` = ?,`redoPending` = ?,`separateSpeakers` = ?,`importRecordId` = ?,`importChannel` = ?,`speakerCount` = ? WHERE `id` = ?"

			protected override fun bind(statement: SQLiteStatement, entity: SegmentEntity) {
				// Position 1 and position 23 both take entity.id: the first feeds SET id, the
				// second the WHERE clause.
				statement.bindLong(1, entity.id)
				statement.bindLong(2, entity.startAt)
				statement.bindLong(3, entity.endAt)
				statement.bindText(4, entity.sourceId)
				statement.bindText(5, entity.path)
				statement.bindLong(6, entity.sizeBytes)
				// status and several other text columns are compared with exact literals such as
				// 'Pending', 'Running' or 'Failed' in the queries below, so a value spelled any
				// other way slips past those filters.
				statement.bindText(7, entity.status)
				statement.bindLong(8, entity.attempts.toLong())
				val _tmpNextRetryAt: Long? = entity.nextRetryAt
				if (_tmpNextRetryAt == null) {
					statement.bindNull(9)
				} else {
					statement.bindLong(9, _tmpNextRetryAt)
				}
				val _tmpError: String? = entity.error
				if (_tmpError == null) {
					statement.bindNull(10)
				} else {
					statement.bindText(10, _tmpError)
				}
				val _tmpCompletedAt: Long? = entity.completedAt
				if (_tmpCompletedAt == null) {
					statement.bindNull(11)
				} else {
					statement.bindLong(11, _tmpCompletedAt)
				}
				val _tmpLogId: String? = entity.logId
				if (_tmpLogId == null) {
					statement.bindNull(12)
				} else {
					statement.bindText(12, _tmpLogId)
				}
				statement.bindLong(13, entity.sentMillis)
				val _tmpVoiceprintProcessedAt: Long? = entity.voiceprintProcessedAt
				if (_tmpVoiceprintProcessedAt == null) {
					statement.bindNull(14)
				} else {
					statement.bindLong(14, _tmpVoiceprintProcessedAt)
				}
				statement.bindLong(15, entity.playbackMillis)
				val _tmpFirstFailedAt: Long? = entity.firstFailedAt
				if (_tmpFirstFailedAt == null) {
					statement.bindNull(16)
				} else {
					statement.bindLong(16, _tmpFirstFailedAt)
				}
				val _tmpAsrSource: String? = entity.asrSource
				if (_tmpAsrSource == null) {
					statement.bindNull(17)
				} else {
					statement.bindText(17, _tmpAsrSource)
				}
				val _tmp: Int = if (entity.redoPending) 1 else 0
				statement.bindLong(18, _tmp.toLong())
				// separateSpeakers has three states, NULL, 0 or 1, and NULL is kept distinct
				// because rememberSpeakers only writes while the column is NULL and unseparated
				// only matches 0.
				val _tmpSeparateSpeakers: Int? = entity.separateSpeakers?.let { if (it) 1 else 0 }
				if (_tmpSeparateSpeakers == null) {
					statement.bindNull(19)
				} else {
					statement.bindLong(19, _tmpSeparateSpeakers.toLong())
				}
				val _tmpImportRecordId: Long? = entity.importRecordId
				if (_tmpImportRecordId == null) {
					statement.bindNull(20)
				} else {
					statement.bindLong(20, _tmpImportRecordId)
				}
				val _tmpImportChannel: Int? = entity.importChannel
				if (_tmpImportChannel == null) {
					statement.bindNull(21)
				} else {
					statement.bindLong(21, _tmpImportChannel.toLong())
				}
				// speakerCount and importChannel stay NULL when unset; unseparated tests
				// importChannel IS NULL and speakerCount = 0, so NULL and 0 behave differently
				// there.
				val _tmpSpeakerCount: Int? = entity.speakerCount
				if (_tmpSpeakerCount == null) {
					statement.bindNull(22)
				} else {
					statement.bindLong(22, _tmpSpeakerCount.toLong())
				}
				statement.bindLong(23, entity.id)
			}
		}
	}

	/**
	 * All lines go in through one connection inside a transaction; if any row aborts, the
	 * exception ends the transaction without commit and none of the batch stays stored. An empty
	 * list inserts nothing.
	 */
	public override suspend fun insertLines(lines: List<TranscriptLineEntity>): Unit = performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfTranscriptLineEntity.insert(_connection, lines)
	}

	/**
	 * Creates a usage row only when its key is free; growing a stored total is addUsage's job. For
	 * example, inserting a day with 0 and then calling addUsage for that day with 1500 leaves
	 * 1500, and another addUsage of 500 leaves 2000.
	 */
	public override suspend fun insertUsage(row: AsrUsageEntity): Unit = performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfAsrUsageEntity.insert(_connection, row)
	}

	/**
	 * Records one attempt row; recentAttempts reads these back, and abandonOldAudio inspects the
	 * newest one per segment.
	 */
	public override suspend fun attempt(row: AsrAttemptEntity): Unit = performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfAsrAttemptEntity.insert(_connection, row)
	}

	/**
	 * Every column is written from the passed object, so any field the caller did not mean to
	 * change is set back to whatever that object holds, including status and attempts.
	 */
	public override suspend fun update(row: SegmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
		__updateAdapterOfSegmentEntity.handle(_connection, row)
	}

	/**
	 * Runs the parent class's own candidates body inside one transaction, so every database call
	 * that body makes through this DAO shares it and commits or rolls back as one unit.
	 */
	public override suspend fun candidates(now: Long): List<SegmentEntity> = performInTransactionSuspending(__db) {
		// The super@ qualifier reaches the parent implementation; an unqualified candidates(now)
		// would call this override again and recurse without end.
		super@TranscribeDao_Impl.candidates(now)
	}

	/**
	 * Same wrapping as candidates: the inherited retryFailed body runs in one transaction, so if
	 * it throws partway no write it made in this call stays in the database.
	 */
	public override suspend fun retryFailed(now: Long): Unit = performInTransactionSuspending(__db) {
		super@TranscribeDao_Impl.retryFailed(now)
	}

	/**
	 * Wraps the inherited refreshFailures body in a transaction so its steps apply as one unit for
	 * the given now, which is passed through unchanged.
	 */
	public override suspend fun refreshFailures(now: Long): Unit = performInTransactionSuspending(__db) {
		super@TranscribeDao_Impl.refreshFailures(now)
	}

	/**
	 * Wraps the inherited ignoreFailed body in a transaction; now reaches that body unchanged.
	 */
	public override suspend fun ignoreFailed(now: Long): Unit = performInTransactionSuspending(__db) {
		super@TranscribeDao_Impl.ignoreFailed(now)
	}

	/**
	 * Wraps the inherited deleteFailed body in one transaction and returns its Boolean as is; the
	 * protected single-table deletes further down, if called from that body, join this
	 * transaction, so a failure leaves all of them undone.
	 */
	public override suspend fun deleteFailed(id: Long): Boolean = performInTransactionSuspending(__db) {
		super@TranscribeDao_Impl.deleteFailed(id)
	}

	/**
	 * Wraps the inherited completeRedo body, given the segment row, its fresh lines and a time, in
	 * one transaction so whatever writes it makes are committed together or not at all.
	 */
	public override suspend fun completeRedo(
		row: SegmentEntity,
		fresh: List<TranscriptLineEntity>,
		at: Long,
	): Unit = performInTransactionSuspending(__db) {
		super@TranscribeDao_Impl.completeRedo(row, fresh, at)
	}

	/**
	 * Wraps the inherited complete body in a transaction; the segment row and its lines reach that
	 * body unchanged.
	 */
	public override suspend fun complete(row: SegmentEntity, lines: List<TranscriptLineEntity>): Unit = performInTransactionSuspending(__db) {
		super@TranscribeDao_Impl.complete(row, lines)
	}

	/**
	 * Wraps the inherited reserveAudio body in a transaction; segmentId may be null and is passed
	 * through as given.
	 */
	public override suspend fun reserveAudio(
		day: String,
		millis: Long,
		segmentId: Long?,
	): Unit = performInTransactionSuspending(__db) {
		super@TranscribeDao_Impl.reserveAudio(day, millis, segmentId)
	}

	/**
	 * Returns the segments whose ids are listed, earliest startAt first with id breaking ties,
	 * each paired with its transcript lines. The SQL is built per call because the IN list needs
	 * one placeholder per id; an empty list gives an empty IN list, which SQLite treats as
	 * matching nothing, and repeated ids still yield each segment once.
	 */
	public override suspend fun exportSegments(ids: List<Long>): List<SegmentWithLines> {
		val _stringBuilder: StringBuilder = StringBuilder()
		_stringBuilder.append("SELECT * FROM segments WHERE id IN (")
		val _inputSize: Int = ids.size
		// Adds ids.size comma-separated ? marks; with three ids the text reads IN (?,?,?), and the
		// loop below fills them in order from position 1.
		appendPlaceholders(_stringBuilder, _inputSize)
		_stringBuilder.append(") ORDER BY startAt, id")
		val _sql: String = _stringBuilder.toString()
		// Read-only and inside a transaction, so the segment query, its replay after reset and the
		// line fetch all see the same data.
		return performSuspending(__db, true, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				// Binds each id at the next position; the count matches the placeholders because
				// both come from ids.size.
				for (_item: Long in ids) {
					_stmt.bindLong(_argIndex, _item)
					_argIndex++
				}
				// Column positions are looked up by name once before the loop; a name missing from
				// the SELECT * result throws here instead of reading a wrong column later.
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
				val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
				val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
				val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
				val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
				val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
				val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
				val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
				val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
				val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
				val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
				val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
				val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
				val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
				val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
				val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
				val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
				val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
				val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
				val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
				val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
				// Maps each segment id to the list that will collect its lines; the same list
				// objects end up inside the returned SegmentWithLines values.
				val _collectionLines: LongSparseArray<MutableList<TranscriptLineEntity>> = LongSparseArray<MutableList<TranscriptLineEntity>>()
				// The first pass only gathers keys; no entity is built yet.
				while (_stmt.step()) {
					val _key: Long = _stmt.getLong(_columnIndexOfId)
					// The guard keeps a single list per id even if a key comes up twice.
					if (!_collectionLines.containsKey(_key)) {
						_collectionLines.put(_key, mutableListOf<TranscriptLineEntity>())
					}
				}
				// Rewinds the statement so the second pass reads the same rows again; SQLite's
				// reset keeps the bound ids, so nothing needs rebinding.
				_stmt.reset()
				// Fills every list with one batched query instead of one query per segment;
				// segments with no lines keep their empty list.
				__fetchRelationshiptranscriptLinesAsappGarvimexDataTranscriptLineEntity(_connection, _collectionLines)
				val _result: MutableList<SegmentWithLines> = mutableListOf<SegmentWithLines>()
				// The second pass builds the entities in query order and attaches the prefilled
				// lists.
				while (_stmt.step()) {
					val _item_1: SegmentWithLines
					val _tmpSegment: SegmentEntity
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpStartAt: Long
					_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
					val _tmpEndAt: Long
					_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
					val _tmpSourceId: String
					_tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
					val _tmpPath: String
					_tmpPath = _stmt.getText(_columnIndexOfPath)
					val _tmpSizeBytes: Long
					_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
					val _tmpStatus: String
					_tmpStatus = _stmt.getText(_columnIndexOfStatus)
					val _tmpAttempts: Int
					_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
					val _tmpNextRetryAt: Long?
					if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
						_tmpNextRetryAt = null
					} else {
						_tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
					}
					val _tmpError: String?
					if (_stmt.isNull(_columnIndexOfError)) {
						_tmpError = null
					} else {
						_tmpError = _stmt.getText(_columnIndexOfError)
					}
					val _tmpCompletedAt: Long?
					if (_stmt.isNull(_columnIndexOfCompletedAt)) {
						_tmpCompletedAt = null
					} else {
						_tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
					}
					val _tmpLogId: String?
					if (_stmt.isNull(_columnIndexOfLogId)) {
						_tmpLogId = null
					} else {
						_tmpLogId = _stmt.getText(_columnIndexOfLogId)
					}
					val _tmpSentMillis: Long
					_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
					val _tmpVoiceprintProcessedAt: Long?
					if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
						_tmpVoiceprintProcessedAt = null
					} else {
						_tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
					}
					val _tmpPlaybackMillis: Long
					_tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
					val _tmpFirstFailedAt: Long?
					if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
						_tmpFirstFailedAt = null
					} else {
						_tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
					}
					val _tmpAsrSource: String?
					if (_stmt.isNull(_columnIndexOfAsrSource)) {
						_tmpAsrSource = null
					} else {
						_tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
					}
					val _tmpRedoPending: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
					// Any non-zero stored value reads as true, so 1 and 2 both give true and only
					// 0 gives false.
					_tmpRedoPending = _tmp != 0
					val _tmpSeparateSpeakers: Boolean?
					val _tmp_1: Int?
					if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
						_tmp_1 = null
					} else {
						_tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
					}
					// NULL stays null and any number becomes a Boolean, keeping the three states
					// that the update adapter writes.
					_tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
					val _tmpImportRecordId: Long?
					if (_stmt.isNull(_columnIndexOfImportRecordId)) {
						_tmpImportRecordId = null
					} else {
						_tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
					}
					val _tmpImportChannel: Int?
					if (_stmt.isNull(_columnIndexOfImportChannel)) {
						_tmpImportChannel = null
					} else {
						_tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
					}
					val _tmpSpeakerCount: Int?
					if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
						_tmpSpeakerCount = null
					} else {
						_tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
					}
					// Arguments are positional and follow the SegmentEntity constructor order;
					// adding a column means adding it here, in every other SegmentEntity reader in
					// this class, and in the update adapter's SQL and bind.
					_tmpSegment = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
					val _tmpLinesCollection: MutableList<TranscriptLineEntity>
					val _key_1: Long
					_key_1 = _stmt.getLong(_columnIndexOfId)
					// Cannot be null for a row of this statement, since the first pass put every
					// id into the map before the lines were fetched.
					_tmpLinesCollection = checkNotNull(_collectionLines.get(_key_1))
					_item_1 = SegmentWithLines(_tmpSegment,_tmpLinesCollection)
					_result.add(_item_1)
				}
				// The block's last expression is the value performSuspending hands back; the
				// finally closes the statement before the method returns.
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Lists non-deleted memory events that overlap the window from..until or are linked by eventId
	 * from any line of segmentId. With from 100 and until 200, an event spanning 150 to 250
	 * matches, one spanning 200 to 300 does not since startAt < 200 fails, and one spanning 50 to
	 * 100 does not since endAt > 100 fails, so touching edges are excluded.
	 */
	public override suspend fun exportEvents(
		segmentId: Long,
		from: Long,
		until: Long,
	): List<MemoryEventEntity> = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM memory_events WHERE deleted = 0 AND\n        ((startAt < ? AND endAt > ?) OR id IN\n        (SELECT eventId FROM transcript_lines WHERE segmentId = ?))"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			// until goes first because the first placeholder is the startAt < ? test, then from
			// for endAt > ?, then the segment id for the subquery; swapping them would silently
			// change the window.
			_stmt.bindLong(_argIndex, until)
			_argIndex = 2
			_stmt.bindLong(_argIndex, from)
			_argIndex = 3
			// A line with a NULL eventId never makes an event match on its own, because an IN test
			// against NULL is not true.
			_stmt.bindLong(_argIndex, segmentId)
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
			// intensity is nullable and narrowed to Int; the boolean columns read next treat any
			// non-zero value as true.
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
			val _result: MutableList<MemoryEventEntity> = mutableListOf<MemoryEventEntity>()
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
				val _tmp: Int
				_tmp = _stmt.getLong(_columnIndexOfImportant).toInt()
				_tmpImportant = _tmp != 0
				val _tmpDeleted: Boolean
				val _tmp_1: Int
				_tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
				// deleted is read even though the WHERE clause keeps only rows with deleted = 0,
				// so it is false on every event this method returns.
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
				// Constructor arguments follow MemoryEventEntity's parameter order, 23 values in
				// all, matching the column lookups above.
				_item = MemoryEventEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpScene,_tmpTitle,_tmpSummary,_tmpPointsJson,_tmpPeopleJson,_tmpPlace,_tmpEmotion,_tmpIntensity,_tmpImportant,_tmpDeleted,_tmpCreatedAt,_tmpModel,_tmpStarred,_tmpStarredAt,_tmpEditedAt,_tmpOriginalTitle,_tmpOriginalSummary,_tmpOriginalPointsJson,_tmpSourceKind,_tmpSourcePath)
				_result.add(_item)
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Loads every segment with no filter and no ORDER BY, so row order is whatever SQLite returns;
	 * like exportSegments it runs inside a read transaction.
	 */
	public override suspend fun allAudio(): List<SegmentEntity> = performSuspending(__db, true, true) { _connection ->
		val _sql: String = "SELECT * FROM segments"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
			val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
			val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
			val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
			val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
			val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
			val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
			val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
			val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
			val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
			val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
			val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
			val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
			val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
			val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
			val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
			val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
			val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
			val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
			val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
			val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
			val _result: MutableList<SegmentEntity> = mutableListOf<SegmentEntity>()
			// Each row becomes one SegmentEntity; nullable columns are tested with isNull first
			// because SQLite returns 0 from getLong on a NULL, which would otherwise be mistaken
			// for a real value.
			while (_stmt.step()) {
				val _item: SegmentEntity
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpStartAt: Long
				_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
				val _tmpEndAt: Long
				_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
				val _tmpSourceId: String
				_tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
				val _tmpPath: String
				_tmpPath = _stmt.getText(_columnIndexOfPath)
				val _tmpSizeBytes: Long
				_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
				val _tmpStatus: String
				_tmpStatus = _stmt.getText(_columnIndexOfStatus)
				val _tmpAttempts: Int
				_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
				val _tmpNextRetryAt: Long?
				if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
					_tmpNextRetryAt = null
				} else {
					_tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
				}
				val _tmpError: String?
				if (_stmt.isNull(_columnIndexOfError)) {
					_tmpError = null
				} else {
					_tmpError = _stmt.getText(_columnIndexOfError)
				}
				val _tmpCompletedAt: Long?
				if (_stmt.isNull(_columnIndexOfCompletedAt)) {
					_tmpCompletedAt = null
				} else {
					_tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
				}
				val _tmpLogId: String?
				if (_stmt.isNull(_columnIndexOfLogId)) {
					_tmpLogId = null
				} else {
					_tmpLogId = _stmt.getText(_columnIndexOfLogId)
				}
				val _tmpSentMillis: Long
				_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
				val _tmpVoiceprintProcessedAt: Long?
				if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
					_tmpVoiceprintProcessedAt = null
				} else {
					_tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
				}
				val _tmpPlaybackMillis: Long
				_tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
				val _tmpFirstFailedAt: Long?
				if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
					_tmpFirstFailedAt = null
				} else {
					_tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
				}
				val _tmpAsrSource: String?
				if (_stmt.isNull(_columnIndexOfAsrSource)) {
					_tmpAsrSource = null
				} else {
					_tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
				}
				val _tmpRedoPending: Boolean
				val _tmp: Int
				_tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
				_tmpRedoPending = _tmp != 0
				val _tmpSeparateSpeakers: Boolean?
				val _tmp_1: Int?
				if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
					_tmp_1 = null
				} else {
					_tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
				}
				_tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
				val _tmpImportRecordId: Long?
				if (_stmt.isNull(_columnIndexOfImportRecordId)) {
					_tmpImportRecordId = null
				} else {
					_tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
				}
				val _tmpImportChannel: Int?
				if (_stmt.isNull(_columnIndexOfImportChannel)) {
					_tmpImportChannel = null
				} else {
					_tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
				}
				val _tmpSpeakerCount: Int?
				if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
					_tmpSpeakerCount = null
				} else {
					_tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
				}
				_item = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
				_result.add(_item)
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Returns ids of segments that overlap at least one starred, non-deleted memory event, with
	 * the same strict overlap rule as exportEvents: a segment from 0 to 100 and an event from 100
	 * to 200 only touch and do not count. EXISTS keeps each segment id once even when several
	 * events overlap it.
	 */
	public override suspend fun starredAudio(): List<Long> = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT s.id FROM segments s WHERE EXISTS (SELECT 1 FROM memory_events e\n        WHERE e.starred = 1 AND e.deleted = 0 AND s.startAt < e.endAt AND s.endAt > e.startAt)"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			val _result: MutableList<Long> = mutableListOf<Long>()
			while (_stmt.step()) {
				val _item: Long
				// The query selects a single column, so index 0 is the id.
				_item = _stmt.getLong(0)
				_result.add(_item)
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Reports whether any segment already stores either of the two given paths, compared as exact
	 * text.
	 */
	public override suspend fun hasImportPath(ogg: String, m4a: String): Boolean = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT EXISTS(SELECT 1 FROM segments WHERE path IN (?, ?))"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, ogg)
			_argIndex = 2
			_stmt.bindText(_argIndex, m4a)
			val _result: Boolean
			// SELECT EXISTS returns exactly one row holding 0 or 1, so the false branch only
			// covers a step that yields no row.
			if (_stmt.step()) {
				val _tmp: Int
				_tmp = _stmt.getLong(0).toInt()
				_result = _tmp != 0
			} else {
				_result = false
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Returns segments whose sourceId is exactly 'import', leaving out rows currently marked
	 * Running; rows in any other status, finished ones included, are returned.
	 */
	public override suspend fun importedAudio(): List<SegmentEntity> = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM segments WHERE sourceId = 'import' AND status != 'Running'"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
			val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
			val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
			val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
			val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
			val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
			val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
			val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
			val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
			val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
			val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
			val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
			val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
			val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
			val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
			val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
			val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
			val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
			val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
			val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
			val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
			val _result: MutableList<SegmentEntity> = mutableListOf<SegmentEntity>()
			while (_stmt.step()) {
				val _item: SegmentEntity
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpStartAt: Long
				_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
				val _tmpEndAt: Long
				_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
				val _tmpSourceId: String
				_tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
				val _tmpPath: String
				_tmpPath = _stmt.getText(_columnIndexOfPath)
				val _tmpSizeBytes: Long
				_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
				val _tmpStatus: String
				_tmpStatus = _stmt.getText(_columnIndexOfStatus)
				val _tmpAttempts: Int
				_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
				val _tmpNextRetryAt: Long?
				if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
					_tmpNextRetryAt = null
				} else {
					_tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
				}
				val _tmpError: String?
				if (_stmt.isNull(_columnIndexOfError)) {
					_tmpError = null
				} else {
					_tmpError = _stmt.getText(_columnIndexOfError)
				}
				val _tmpCompletedAt: Long?
				if (_stmt.isNull(_columnIndexOfCompletedAt)) {
					_tmpCompletedAt = null
				} else {
					_tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
				}
				val _tmpLogId: String?
				if (_stmt.isNull(_columnIndexOfLogId)) {
					_tmpLogId = null
				} else {
					_tmpLogId = _stmt.getText(_columnIndexOfLogId)
				}
				val _tmpSentMillis: Long
				_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
				val _tmpVoiceprintProcessedAt: Long?
				if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
					_tmpVoiceprintProcessedAt = null
				} else {
					_tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
				}
				val _tmpPlaybackMillis: Long
				_tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
				val _tmpFirstFailedAt: Long?
				if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
					_tmpFirstFailedAt = null
				} else {
					_tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
				}
				val _tmpAsrSource: String?
				if (_stmt.isNull(_columnIndexOfAsrSource)) {
					_tmpAsrSource = null
				} else {
					_tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
				}
				val _tmpRedoPending: Boolean
				val _tmp: Int
				_tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
				_tmpRedoPending = _tmp != 0
				val _tmpSeparateSpeakers: Boolean?
				val _tmp_1: Int?
				if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
					_tmp_1 = null
				} else {
					_tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
				}
				_tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
				val _tmpImportRecordId: Long?
				if (_stmt.isNull(_columnIndexOfImportRecordId)) {
					_tmpImportRecordId = null
				} else {
					_tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
				}
				val _tmpImportChannel: Int?
				if (_stmt.isNull(_columnIndexOfImportChannel)) {
					_tmpImportChannel = null
				} else {
					_tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
				}
				val _tmpSpeakerCount: Int?
				if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
					_tmpSpeakerCount = null
				} else {
					_tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
				}
				_item = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
				_result.add(_item)
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Streams the segments that start in the half-open window start <= startAt < end, newest first
	 * with the higher id first on ties, each with its lines. A segment starting exactly at end
	 * belongs to the next window, so adjacent windows never share a row.
	 */
	public override fun day(start: Long, end: Long): Flow<List<SegmentWithLines>> {
		val _sql: String = "SELECT * FROM segments WHERE startAt >= ? AND startAt < ? ORDER BY startAt DESC, id DESC"
		// Listing both tables makes the flow query again when either changes, so a new or edited
		// transcript line refreshes the result even if its segment row is untouched; the true flag
		// runs each run in a transaction, keeping the two passes and the line fetch consistent.
		return createFlow(__db, true, arrayOf(
			"transcript_lines",
			"segments")) { _connection ->
				val _stmt: SQLiteStatement = _connection.prepare(_sql)
				try {
					var _argIndex: Int = 1
					_stmt.bindLong(_argIndex, start)
					_argIndex = 2
					_stmt.bindLong(_argIndex, end)
					val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
					val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
					val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
					val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
					val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
					val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
					val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
					val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
					val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
					val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
					val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
					val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
					val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
					val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
					val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
					val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
					val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
					val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
					val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
					val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
					val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
					val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
					// Same two-pass load as exportSegments: segment ids first, then all lines in
					// one batch, then the entities.
					val _collectionLines: LongSparseArray<MutableList<TranscriptLineEntity>> = LongSparseArray<MutableList<TranscriptLineEntity>>()
					while (_stmt.step()) {
						val _key: Long = _stmt.getLong(_columnIndexOfId)
						if (!_collectionLines.containsKey(_key)) {
							_collectionLines.put(_key, mutableListOf<TranscriptLineEntity>())
						}
					}
					// Rewind after the key pass; the start and end bindings survive the reset.
					_stmt.reset()
					__fetchRelationshiptranscriptLinesAsappGarvimexDataTranscriptLineEntity(_connection, _collectionLines)
					val _result: MutableList<SegmentWithLines> = mutableListOf<SegmentWithLines>()
					while (_stmt.step()) {
						val _item: SegmentWithLines
						val _tmpSegment: SegmentEntity
						val _tmpId: Long
						_tmpId = _stmt.getLong(_columnIndexOfId)
						val _tmpStartAt: Long
						_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
						val _tmpEndAt: Long
						_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
						val _tmpSourceId: String
						_tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
						val _tmpPath: String
						_tmpPath = _stmt.getText(_columnIndexOfPath)
						val _tmpSizeBytes: Long
						_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
						val _tmpStatus: String
						_tmpStatus = _stmt.getText(_columnIndexOfStatus)
						val _tmpAttempts: Int
						_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
						val _tmpNextRetryAt: Long?
						if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
							_tmpNextRetryAt = null
						} else {
							_tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
						}
						val _tmpError: String?
						if (_stmt.isNull(_columnIndexOfError)) {
							_tmpError = null
						} else {
							_tmpError = _stmt.getText(_columnIndexOfError)
						}
						val _tmpCompletedAt: Long?
						if (_stmt.isNull(_columnIndexOfCompletedAt)) {
							_tmpCompletedAt = null
						} else {
							_tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
						}
						val _tmpLogId: String?
						if (_stmt.isNull(_columnIndexOfLogId)) {
							_tmpLogId = null
						} else {
							_tmpLogId = _stmt.getText(_columnIndexOfLogId)
						}
						val _tmpSentMillis: Long
						_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
						val _tmpVoiceprintProcessedAt: Long?
						if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
							_tmpVoiceprintProcessedAt = null
						} else {
							_tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
						}
						val _tmpPlaybackMillis: Long
						_tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
						val _tmpFirstFailedAt: Long?
						if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
							_tmpFirstFailedAt = null
						} else {
							_tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
						}
						val _tmpAsrSource: String?
						if (_stmt.isNull(_columnIndexOfAsrSource)) {
							_tmpAsrSource = null
						} else {
							_tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
						}
						val _tmpRedoPending: Boolean
						val _tmp: Int
						_tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
						_tmpRedoPending = _tmp != 0
						val _tmpSeparateSpeakers: Boolean?
						val _tmp_1: Int?
						if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
							_tmp_1 = null
						} else {
							_tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
						}
						_tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
						val _tmpImportRecordId: Long?
						if (_stmt.isNull(_columnIndexOfImportRecordId)) {
							_tmpImportRecordId = null
						} else {
							_tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
						}
						val _tmpImportChannel: Int?
						if (_stmt.isNull(_columnIndexOfImportChannel)) {
							_tmpImportChannel = null
						} else {
							_tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
						}
						val _tmpSpeakerCount: Int?
						if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
							_tmpSpeakerCount = null
						} else {
							_tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
						}
						_tmpSegment = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
						val _tmpLinesCollection: MutableList<TranscriptLineEntity>
						val _key_1: Long
						_key_1 = _stmt.getLong(_columnIndexOfId)
						// Every key read here was added in the first pass over the same statement
						// in this run, so checkNotNull does not fail.
						_tmpLinesCollection = checkNotNull(_collectionLines.get(_key_1))
						_item = SegmentWithLines(_tmpSegment,_tmpLinesCollection)
						_result.add(_item)
					}
					_result
				} finally {
					_stmt.close()
				}
			}
	}

	/**
	 * Emits the whole segments table each time that table changes, with no ORDER BY, so any order
	 * a consumer needs has to be applied after collection.
	 */
	public override fun observeSegments(): Flow<List<SegmentEntity>> {
		val _sql: String = "SELECT * FROM segments"
		return createFlow(__db, true, arrayOf("segments")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
				val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
				val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
				val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
				val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
				val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
				val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
				val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
				val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
				val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
				val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
				val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
				val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
				val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
				val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
				val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
				val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
				val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
				val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
				val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
				val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
				val _result: MutableList<SegmentEntity> = mutableListOf<SegmentEntity>()
				while (_stmt.step()) {
					val _item: SegmentEntity
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpStartAt: Long
					_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
					val _tmpEndAt: Long
					_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
					val _tmpSourceId: String
					_tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
					val _tmpPath: String
					_tmpPath = _stmt.getText(_columnIndexOfPath)
					val _tmpSizeBytes: Long
					_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
					val _tmpStatus: String
					_tmpStatus = _stmt.getText(_columnIndexOfStatus)
					val _tmpAttempts: Int
					_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
					val _tmpNextRetryAt: Long?
					if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
						_tmpNextRetryAt = null
					} else {
						_tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
					}
					val _tmpError: String?
					if (_stmt.isNull(_columnIndexOfError)) {
						_tmpError = null
					} else {
						_tmpError = _stmt.getText(_columnIndexOfError)
					}
					val _tmpCompletedAt: Long?
					if (_stmt.isNull(_columnIndexOfCompletedAt)) {
						_tmpCompletedAt = null
					} else {
						_tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
					}
					val _tmpLogId: String?
					if (_stmt.isNull(_columnIndexOfLogId)) {
						_tmpLogId = null
					} else {
						_tmpLogId = _stmt.getText(_columnIndexOfLogId)
					}
					val _tmpSentMillis: Long
					_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
					val _tmpVoiceprintProcessedAt: Long?
					if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
						_tmpVoiceprintProcessedAt = null
					} else {
						_tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
					}
					val _tmpPlaybackMillis: Long
					_tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
					val _tmpFirstFailedAt: Long?
					if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
						_tmpFirstFailedAt = null
					} else {
						_tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
					}
					val _tmpAsrSource: String?
					if (_stmt.isNull(_columnIndexOfAsrSource)) {
						_tmpAsrSource = null
					} else {
						_tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
					}
					val _tmpRedoPending: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
					_tmpRedoPending = _tmp != 0
					val _tmpSeparateSpeakers: Boolean?
					val _tmp_1: Int?
					if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
						_tmp_1 = null
					} else {
						_tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
					}
					_tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
					val _tmpImportRecordId: Long?
					if (_stmt.isNull(_columnIndexOfImportRecordId)) {
						_tmpImportRecordId = null
					} else {
						_tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
					}
					val _tmpImportChannel: Int?
					if (_stmt.isNull(_columnIndexOfImportChannel)) {
						_tmpImportChannel = null
					} else {
						_tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
					}
					val _tmpSpeakerCount: Int?
					if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
						_tmpSpeakerCount = null
					} else {
						_tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
					}
					// A fresh list of fresh objects is built on every emission; nothing is reused
					// between runs.
					_item = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Streams usage rows whose day lies between from and to, both ends included, sorted by day.
	 * The comparison is on text, so both the range and the order follow string order of the stored
	 * day values.
	 */
	public override fun usageBetween(from: String, to: String): Flow<List<AsrUsageEntity>> {
		val _sql: String = "SELECT * FROM asr_usage WHERE day >= ? AND day <= ? ORDER BY day"
		// The false flag runs the query outside a transaction; a single SELECT still reads one
		// consistent snapshot by itself. It runs again on any change to asr_usage.
		return createFlow(__db, false, arrayOf("asr_usage")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, from)
				_argIndex = 2
				_stmt.bindText(_argIndex, to)
				val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
				val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
				val _result: MutableList<AsrUsageEntity> = mutableListOf<AsrUsageEntity>()
				while (_stmt.step()) {
					val _item: AsrUsageEntity
					val _tmpDay: String
					_tmpDay = _stmt.getText(_columnIndexOfDay)
					val _tmpSentMillis: Long
					_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
					// AsrUsageEntity takes day first, then sentMillis.
					_item = AsrUsageEntity(_tmpDay,_tmpSentMillis)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Streams every asr_usage row, unsorted, querying again on each change to that table.
	 */
	public override fun observeUsage(): Flow<List<AsrUsageEntity>> {
		val _sql: String = "SELECT * FROM asr_usage"
		return createFlow(__db, false, arrayOf("asr_usage")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
				val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
				val _result: MutableList<AsrUsageEntity> = mutableListOf<AsrUsageEntity>()
				while (_stmt.step()) {
					val _item: AsrUsageEntity
					val _tmpDay: String
					_tmpDay = _stmt.getText(_columnIndexOfDay)
					val _tmpSentMillis: Long
					_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
					_item = AsrUsageEntity(_tmpDay,_tmpSentMillis)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Picks segments ready for work: every Pending row, plus Failed rows with fewer than 5
	 * attempts whose nextRetryAt has passed. Rows carrying the one fixed error text named in the
	 * CASE sort after all others, then by startAt and id. With now 1000, a Failed row with 4
	 * attempts and nextRetryAt 900 qualifies; with 5 attempts, nextRetryAt 1100 or NULL it does
	 * not.
	 */
	protected override suspend fun candidateRows(now: Long): List<SegmentEntity> = performSuspending(__db, true, false) { _connection ->
		val _sql: String = """
	                SELECT * FROM segments WHERE status = 'Pending' OR (status = 'Failed' AND attempts < 5 AND nextRetryAt <= ?) ORDER BY CASE WHEN error = '转写超时，等待重试' THEN 1 ELSE 0 END, startAt, id
	        """.trimIndent()
		// The CASE compares the error text exactly, so any other wording sorts with the remaining
		// rows by startAt and id.
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			// There is a single placeholder, the nextRetryAt bound; Pending rows ignore now
			// entirely.
			_stmt.bindLong(_argIndex, now)
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
			val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
			val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
			val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
			val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
			val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
			val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
			val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
			val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
			val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
			val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
			val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
			val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
			val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
			val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
			val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
			val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
			val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
			val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
			val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
			val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
			val _result: MutableList<SegmentEntity> = mutableListOf<SegmentEntity>()
			while (_stmt.step()) {
				val _item: SegmentEntity
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpStartAt: Long
				_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
				val _tmpEndAt: Long
				_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
				val _tmpSourceId: String
				_tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
				val _tmpPath: String
				_tmpPath = _stmt.getText(_columnIndexOfPath)
				val _tmpSizeBytes: Long
				_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
				val _tmpStatus: String
				_tmpStatus = _stmt.getText(_columnIndexOfStatus)
				val _tmpAttempts: Int
				_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
				val _tmpNextRetryAt: Long?
				if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
					_tmpNextRetryAt = null
				} else {
					_tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
				}
				val _tmpError: String?
				if (_stmt.isNull(_columnIndexOfError)) {
					_tmpError = null
				} else {
					_tmpError = _stmt.getText(_columnIndexOfError)
				}
				val _tmpCompletedAt: Long?
				if (_stmt.isNull(_columnIndexOfCompletedAt)) {
					_tmpCompletedAt = null
				} else {
					_tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
				}
				val _tmpLogId: String?
				if (_stmt.isNull(_columnIndexOfLogId)) {
					_tmpLogId = null
				} else {
					_tmpLogId = _stmt.getText(_columnIndexOfLogId)
				}
				val _tmpSentMillis: Long
				_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
				val _tmpVoiceprintProcessedAt: Long?
				if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
					_tmpVoiceprintProcessedAt = null
				} else {
					_tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
				}
				val _tmpPlaybackMillis: Long
				_tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
				val _tmpFirstFailedAt: Long?
				if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
					_tmpFirstFailedAt = null
				} else {
					_tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
				}
				val _tmpAsrSource: String?
				if (_stmt.isNull(_columnIndexOfAsrSource)) {
					_tmpAsrSource = null
				} else {
					_tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
				}
				val _tmpRedoPending: Boolean
				val _tmp: Int
				_tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
				_tmpRedoPending = _tmp != 0
				val _tmpSeparateSpeakers: Boolean?
				val _tmp_1: Int?
				if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
					_tmp_1 = null
				} else {
					_tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
				}
				_tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
				val _tmpImportRecordId: Long?
				if (_stmt.isNull(_columnIndexOfImportRecordId)) {
					_tmpImportRecordId = null
				} else {
					_tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
				}
				val _tmpImportChannel: Int?
				if (_stmt.isNull(_columnIndexOfImportChannel)) {
					_tmpImportChannel = null
				} else {
					_tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
				}
				val _tmpSpeakerCount: Int?
				if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
					_tmpSpeakerCount = null
				} else {
					_tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
				}
				_item = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
				_result.add(_item)
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Sums endAt - startAt over Pending segments. Segments from 0 to 1000 and from 5000 to 7000
	 * give 1000 + 2000 = 3000; with no Pending rows SUM is NULL and COALESCE turns it into 0.
	 */
	public override suspend fun pendingMillis(): Long = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT COALESCE(SUM(endAt - startAt), 0) FROM segments WHERE status = 'Pending'"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			val _result: Long
			// An aggregate query yields one row even on an empty table, so the 0L branch only
			// covers a step that yields nothing.
			if (_stmt.step()) {
				_result = _stmt.getLong(0)
			} else {
				_result = 0L
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Gives the soonest nextRetryAt among Failed segments still under the attempts < 5 cap that
	 * candidateRows also applies, or null when none has a retry time. Retry times 500 and 300 give
	 * 300.
	 */
	public override suspend fun earliestRetry(): Long? = performSuspending(__db, true, false) { _connection ->
		val _sql: String = """
	                SELECT MIN(nextRetryAt) FROM segments WHERE status = 'Failed' AND attempts < 5 AND nextRetryAt IS NOT NULL
	        """.trimIndent()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			val _result: Long?
			if (_stmt.step()) {
				val _tmp: Long?
				if (_stmt.isNull(0)) {
					// MIN over no rows returns a single NULL, which maps to null here.
					_tmp = null
				} else {
					_tmp = _stmt.getLong(0)
				}
				_result = _tmp
			} else {
				_result = null
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Counts segments in SkippedPlayback; transcribeAnyway is the statement that moves one of them
	 * back to Pending.
	 */
	public override suspend fun skippedPlaybackCount(): Int = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT COUNT(*) FROM segments WHERE status = 'SkippedPlayback'"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			val _result: Int
			if (_stmt.step()) {
				_result = _stmt.getLong(0).toInt()
			} else {
				_result = 0
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * From the given ids, returns those stored with separateSpeakers = 0 and either no
	 * importChannel or a speakerCount of 0. A NULL separateSpeakers never matches, since NULL = 0
	 * is not true in SQL. Id 4 with 0 and a NULL channel qualifies; id 5 with NULL
	 * separateSpeakers does not; id 6 with 0, channel 1 and speakerCount 2 does not.
	 */
	public override suspend fun unseparated(ids: List<Long>): List<Long> {
		val _stringBuilder: StringBuilder = StringBuilder()
		_stringBuilder.append("SELECT id FROM segments WHERE id IN (")
		val _inputSize: Int = ids.size
		appendPlaceholders(_stringBuilder, _inputSize)
		// An empty ids list leaves an empty IN list and nothing is returned; with no ORDER BY the
		// ids come back in no promised order.
		_stringBuilder.append(") AND separateSpeakers = 0 AND (importChannel IS NULL OR speakerCount = 0)")
		val _sql: String = _stringBuilder.toString()
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				for (_item: Long in ids) {
					_stmt.bindLong(_argIndex, _item)
					_argIndex++
				}
				val _result: MutableList<Long> = mutableListOf<Long>()
				while (_stmt.step()) {
					val _item_1: Long
					_item_1 = _stmt.getLong(0)
					_result.add(_item_1)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Looks up one segment by id and returns null when no row has it.
	 */
	public override suspend fun findSegment(id: Long): SegmentEntity? = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM segments WHERE id = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
			val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
			val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
			val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
			val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
			val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
			val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
			val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
			val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
			val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
			val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
			val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
			val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
			val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
			val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
			val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
			val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
			val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
			val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
			val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
			val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
			// Only the first row is read; any further row would be ignored.
			val _result: SegmentEntity?
			if (_stmt.step()) {
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpStartAt: Long
				_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
				val _tmpEndAt: Long
				_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
				val _tmpSourceId: String
				_tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
				val _tmpPath: String
				_tmpPath = _stmt.getText(_columnIndexOfPath)
				val _tmpSizeBytes: Long
				_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
				val _tmpStatus: String
				_tmpStatus = _stmt.getText(_columnIndexOfStatus)
				val _tmpAttempts: Int
				_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
				val _tmpNextRetryAt: Long?
				if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
					_tmpNextRetryAt = null
				} else {
					_tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
				}
				val _tmpError: String?
				if (_stmt.isNull(_columnIndexOfError)) {
					_tmpError = null
				} else {
					_tmpError = _stmt.getText(_columnIndexOfError)
				}
				val _tmpCompletedAt: Long?
				if (_stmt.isNull(_columnIndexOfCompletedAt)) {
					_tmpCompletedAt = null
				} else {
					_tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
				}
				val _tmpLogId: String?
				if (_stmt.isNull(_columnIndexOfLogId)) {
					_tmpLogId = null
				} else {
					_tmpLogId = _stmt.getText(_columnIndexOfLogId)
				}
				val _tmpSentMillis: Long
				_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
				val _tmpVoiceprintProcessedAt: Long?
				if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
					_tmpVoiceprintProcessedAt = null
				} else {
					_tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
				}
				val _tmpPlaybackMillis: Long
				_tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
				val _tmpFirstFailedAt: Long?
				if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
					_tmpFirstFailedAt = null
				} else {
					_tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
				}
				val _tmpAsrSource: String?
				if (_stmt.isNull(_columnIndexOfAsrSource)) {
					_tmpAsrSource = null
				} else {
					_tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
				}
				val _tmpRedoPending: Boolean
				val _tmp: Int
				_tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
				_tmpRedoPending = _tmp != 0
				val _tmpSeparateSpeakers: Boolean?
				val _tmp_1: Int?
				if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
					_tmp_1 = null
				} else {
					_tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
				}
				_tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
				val _tmpImportRecordId: Long?
				if (_stmt.isNull(_columnIndexOfImportRecordId)) {
					_tmpImportRecordId = null
				} else {
					_tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
				}
				val _tmpImportChannel: Int?
				if (_stmt.isNull(_columnIndexOfImportChannel)) {
					_tmpImportChannel = null
				} else {
					_tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
				}
				val _tmpSpeakerCount: Int?
				if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
					_tmpSpeakerCount = null
				} else {
					_tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
				}
				_result = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
			} else {
				_result = null
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Same lookup as findSegment, but a missing id throws IllegalStateException instead of
	 * returning null, so findSegment is the one to use where absence is a normal outcome.
	 */
	public override suspend fun segment(id: Long): SegmentEntity = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM segments WHERE id = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
			val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
			val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
			val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
			val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
			val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
			val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
			val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
			val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
			val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
			val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
			val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
			val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
			val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
			val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
			val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
			val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
			val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
			val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
			val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
			val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
			val _result: SegmentEntity
			if (_stmt.step()) {
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpStartAt: Long
				_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
				val _tmpEndAt: Long
				_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
				val _tmpSourceId: String
				_tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
				val _tmpPath: String
				_tmpPath = _stmt.getText(_columnIndexOfPath)
				val _tmpSizeBytes: Long
				_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
				val _tmpStatus: String
				_tmpStatus = _stmt.getText(_columnIndexOfStatus)
				val _tmpAttempts: Int
				_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
				val _tmpNextRetryAt: Long?
				if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
					_tmpNextRetryAt = null
				} else {
					_tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
				}
				val _tmpError: String?
				if (_stmt.isNull(_columnIndexOfError)) {
					_tmpError = null
				} else {
					_tmpError = _stmt.getText(_columnIndexOfError)
				}
				val _tmpCompletedAt: Long?
				if (_stmt.isNull(_columnIndexOfCompletedAt)) {
					_tmpCompletedAt = null
				} else {
					_tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
				}
				val _tmpLogId: String?
				if (_stmt.isNull(_columnIndexOfLogId)) {
					_tmpLogId = null
				} else {
					_tmpLogId = _stmt.getText(_columnIndexOfLogId)
				}
				val _tmpSentMillis: Long
				_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
				val _tmpVoiceprintProcessedAt: Long?
				if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
					_tmpVoiceprintProcessedAt = null
				} else {
					_tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
				}
				val _tmpPlaybackMillis: Long
				_tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
				val _tmpFirstFailedAt: Long?
				if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
					_tmpFirstFailedAt = null
				} else {
					_tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
				}
				val _tmpAsrSource: String?
				if (_stmt.isNull(_columnIndexOfAsrSource)) {
					_tmpAsrSource = null
				} else {
					_tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
				}
				val _tmpRedoPending: Boolean
				val _tmp: Int
				_tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
				_tmpRedoPending = _tmp != 0
				val _tmpSeparateSpeakers: Boolean?
				val _tmp_1: Int?
				if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
					_tmp_1 = null
				} else {
					_tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
				}
				_tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
				val _tmpImportRecordId: Long?
				if (_stmt.isNull(_columnIndexOfImportRecordId)) {
					_tmpImportRecordId = null
				} else {
					_tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
				}
				val _tmpImportChannel: Int?
				if (_stmt.isNull(_columnIndexOfImportChannel)) {
					_tmpImportChannel = null
				} else {
					_tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
				}
				val _tmpSpeakerCount: Int?
				if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
					_tmpSpeakerCount = null
				} else {
					_tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
				}
				_result = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
			} else {
				// The exception leaves through performSuspending after the finally closes the
				// statement.
				throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type 'app.garvimex.`data`.SegmentEntity'.")
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Returns every line of one segment ordered by startAt with id breaking ties, reading all
	 * fifteen columns into full line objects.
	 */
	public override suspend fun linesForRedo(id: Long): List<TranscriptLineEntity> = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM transcript_lines WHERE segmentId = ? ORDER BY startAt, id"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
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
			val _result: MutableList<TranscriptLineEntity> = mutableListOf<TranscriptLineEntity>()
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
				val _tmpSpeakerScore: Float?
				if (_stmt.isNull(_columnIndexOfSpeakerScore)) {
					_tmpSpeakerScore = null
				} else {
					// The stored floating value is narrowed back to Float, mirroring the widening
					// done on insert.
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
				_item = TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
				_result.add(_item)
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Returns lines that carry voiceInputJson and whose startAt lies in from..to; BETWEEN includes
	 * both bounds, so from 100 and to 200 include lines starting at 100 and at 200. If from is
	 * greater than to nothing matches.
	 */
	public override suspend fun voiceInputs(from: Long, to: Long): List<TranscriptLineEntity> = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM transcript_lines WHERE voiceInputJson IS NOT NULL AND startAt BETWEEN ? AND ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, from)
			_argIndex = 2
			_stmt.bindLong(_argIndex, to)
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
			val _result: MutableList<TranscriptLineEntity> = mutableListOf<TranscriptLineEntity>()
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
				_item = TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
				_result.add(_item)
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Lists segments in one of the six finished statuses whose completedAt is at or before the
	 * cutoff; a NULL completedAt never matches, and Pending, Running and Failed rows are left out.
	 */
	public override suspend fun expired(before: Long): List<SegmentEntity> = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM segments WHERE status IN ('Done', 'Empty', 'SkippedPlayback', 'SkippedEnv', 'Abandoned', 'Quiet') AND completedAt <= ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, before)
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
			val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
			val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
			val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
			val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
			val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
			val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
			val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
			val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
			val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
			val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
			val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
			val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
			val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
			val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
			val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
			val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
			val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
			val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
			val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
			val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
			val _result: MutableList<SegmentEntity> = mutableListOf<SegmentEntity>()
			while (_stmt.step()) {
				val _item: SegmentEntity
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpStartAt: Long
				_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
				val _tmpEndAt: Long
				_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
				val _tmpSourceId: String
				_tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
				val _tmpPath: String
				_tmpPath = _stmt.getText(_columnIndexOfPath)
				val _tmpSizeBytes: Long
				_tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
				val _tmpStatus: String
				_tmpStatus = _stmt.getText(_columnIndexOfStatus)
				val _tmpAttempts: Int
				_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
				val _tmpNextRetryAt: Long?
				if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
					_tmpNextRetryAt = null
				} else {
					_tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
				}
				val _tmpError: String?
				if (_stmt.isNull(_columnIndexOfError)) {
					_tmpError = null
				} else {
					_tmpError = _stmt.getText(_columnIndexOfError)
				}
				val _tmpCompletedAt: Long?
				if (_stmt.isNull(_columnIndexOfCompletedAt)) {
					_tmpCompletedAt = null
				} else {
					_tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
				}
				val _tmpLogId: String?
				if (_stmt.isNull(_columnIndexOfLogId)) {
					_tmpLogId = null
				} else {
					_tmpLogId = _stmt.getText(_columnIndexOfLogId)
				}
				val _tmpSentMillis: Long
				_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
				val _tmpVoiceprintProcessedAt: Long?
				if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
					_tmpVoiceprintProcessedAt = null
				} else {
					_tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
				}
				val _tmpPlaybackMillis: Long
				_tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
				val _tmpFirstFailedAt: Long?
				if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
					_tmpFirstFailedAt = null
				} else {
					_tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
				}
				val _tmpAsrSource: String?
				if (_stmt.isNull(_columnIndexOfAsrSource)) {
					_tmpAsrSource = null
				} else {
					_tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
				}
				val _tmpRedoPending: Boolean
				val _tmp: Int
				_tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
				_tmpRedoPending = _tmp != 0
				val _tmpSeparateSpeakers: Boolean?
				val _tmp_1: Int?
				if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
					_tmp_1 = null
				} else {
					_tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
				}
				_tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
				val _tmpImportRecordId: Long?
				if (_stmt.isNull(_columnIndexOfImportRecordId)) {
					_tmpImportRecordId = null
				} else {
					_tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
				}
				val _tmpImportChannel: Int?
				if (_stmt.isNull(_columnIndexOfImportChannel)) {
					_tmpImportChannel = null
				} else {
					_tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
				}
				val _tmpSpeakerCount: Int?
				if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
					_tmpSpeakerCount = null
				} else {
					_tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
				}
				_item = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
				_result.add(_item)
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Returns at most the 20 attempts with the highest ids, highest first; with fewer rows stored
	 * it returns all of them.
	 */
	public override suspend fun recentAttempts(): List<AsrAttemptEntity> = performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM asr_attempts ORDER BY id DESC LIMIT 20"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
			val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
			val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
			val _columnIndexOfErrorType: Int = getColumnIndexOrThrow(_stmt, "errorType")
			val _columnIndexOfElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "elapsedMillis")
			val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
			val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
			val _result: MutableList<AsrAttemptEntity> = mutableListOf<AsrAttemptEntity>()
			while (_stmt.step()) {
				val _item: AsrAttemptEntity
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpSegmentId: Long?
				if (_stmt.isNull(_columnIndexOfSegmentId)) {
					_tmpSegmentId = null
				} else {
					_tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
				}
				val _tmpAt: Long
				_tmpAt = _stmt.getLong(_columnIndexOfAt)
				val _tmpResult: String
				_tmpResult = _stmt.getText(_columnIndexOfResult)
				val _tmpErrorType: String?
				if (_stmt.isNull(_columnIndexOfErrorType)) {
					_tmpErrorType = null
				} else {
					_tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
				}
				val _tmpElapsedMillis: Long
				_tmpElapsedMillis = _stmt.getLong(_columnIndexOfElapsedMillis)
				val _tmpSentMillis: Long
				_tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
				val _tmpLogId: String?
				if (_stmt.isNull(_columnIndexOfLogId)) {
					_tmpLogId = null
				} else {
					_tmpLogId = _stmt.getText(_columnIndexOfLogId)
				}
				// Arguments follow the insert column order: id, segmentId, at, result, errorType,
				// elapsedMillis, sentMillis, logId.
				_item = AsrAttemptEntity(_tmpId,_tmpSegmentId,_tmpAt,_tmpResult,_tmpErrorType,_tmpElapsedMillis,_tmpSentMillis,_tmpLogId)
				_result.add(_item)
			}
			_result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Turns every Running segment into Failed with a fixed error text, schedules it at now so
	 * candidateRows with the same or a later now picks it up, and takes back one attempt without
	 * going below 0. firstFailedAt keeps an earlier value and is set to now only when empty.
	 * Attempts 3 becomes 2, offsetting the increment made by claim; attempts 0 stays 0.
	 */
	public override suspend fun recoverInterrupted(now: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET status = 'Failed', error = '任务中断，等待重试', nextRetryAt = ?, firstFailedAt = COALESCE(firstFailedAt, ?), attempts = MAX(attempts - 1, 0) WHERE status = 'Running'"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, now)
			_argIndex = 2
			_stmt.bindLong(_argIndex, now)
			// Both placeholders get now: the first for nextRetryAt, the second as the fallback
			// inside COALESCE.
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Puts every Failed segment back to Pending and clears attempts, retry time, error and
	 * completedAt, but leaves firstFailedAt as it was, unlike retrySegment. Being protected, it
	 * can only be called from the parent class or its subclasses.
	 */
	protected override suspend fun resetFailed(): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET status = 'Pending', attempts = 0, nextRetryAt = NULL, error = NULL, completedAt = NULL WHERE status = 'Failed'"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Moves Failed segments with no scheduled retry to Abandoned when their error is one of four
	 * fixed texts or when the segment's newest attempt, the one with the highest id, has errorType
	 * 'Audio'. One of those texts is kept as the error; any other is replaced by a single fixed
	 * text. Failed rows that still have a nextRetryAt are untouched.
	 */
	protected override suspend fun abandonOldAudio(now: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
	                UPDATE segments SET status = 'Abandoned', completedAt = ?, nextRetryAt = NULL, error = CASE WHEN error = '录音文件已不存在' THEN error ELSE '录音损坏，无法转写' END WHERE status = 'Failed' AND nextRetryAt IS NULL AND (error IN ('录音文件不可读取或解码失败', '录音文件已不存在', '录音损坏，无法转写', '导入音频已满 3 天并删除，请重新分享') OR EXISTS (SELECT 1 FROM asr_attempts a WHERE a.id = (SELECT MAX(id) FROM asr_attempts WHERE segmentId = segments.id) AND a.errorType = 'Audio'))
	        """.trimIndent()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			// Only completedAt takes a parameter; everything else in the statement is fixed.
			_stmt.bindLong(_argIndex, now)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Stamps now into firstFailedAt for Failed rows that lack it and leaves existing stamps alone;
	 * without a stamp, the firstFailedAt < ? test in quietExpired is never true for that row.
	 */
	protected override suspend fun initializeFailureTime(now: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET firstFailedAt = ? WHERE status = 'Failed' AND firstFailedAt IS NULL"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, now)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Moves Failed rows whose firstFailedAt lies more than 259200000 below now to Quiet, stamping
	 * completedAt and replacing the error with a fixed text. With now 300000000 the cutoff is
	 * 40800000: a row first failed at 40000000 becomes Quiet, while one at 50000000 or with a NULL
	 * firstFailedAt stays Failed.
	 */
	protected override suspend fun quietExpired(now: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET status = 'Quiet', completedAt = ?, nextRetryAt = NULL, error = '多次转写失败' WHERE status = 'Failed' AND firstFailedAt < ? - 259200000"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, now)
			_argIndex = 2
			// The same now fills both the completedAt value and the subtraction in the WHERE
			// clause.
			_stmt.bindLong(_argIndex, now)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Moves every Failed row to Quiet whatever its age or attempt count, stamping completedAt and
	 * clearing nextRetryAt but keeping the existing error text.
	 */
	protected override suspend fun quietFailed(now: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET status = 'Quiet', completedAt = ?, nextRetryAt = NULL WHERE status = 'Failed'"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, now)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Sends one segment back to Pending from Failed, Quiet or Abandoned, clearing attempts, retry
	 * time, error, completedAt and firstFailedAt so its failure age starts over. Returns the
	 * number of changed rows, 0 when the id is unknown or the row is in another status such as
	 * Done or Running.
	 */
	public override suspend fun retrySegment(id: Long): Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET status = 'Pending', attempts = 0, nextRetryAt = NULL, error = NULL, completedAt = NULL, firstFailedAt = NULL WHERE id = ? AND status IN ('Failed', 'Quiet', 'Abandoned')"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
			// getTotalChangedRows reads the change count SQLite keeps for this connection, so it
			// has to run right after step and before any other write on the same connection.
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Removes every attempt row of one segment; attempts stored with a NULL segmentId are never
	 * matched.
	 */
	protected override suspend fun deleteAttempts(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM asr_attempts WHERE segmentId = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Deletes voiceprint samples tied to the segment directly or through one of its transcript
	 * lines. The subquery reads transcript_lines, so this has to run before deleteLines;
	 * afterwards the line-linked samples can no longer be found. The id is bound twice, once per
	 * placeholder.
	 */
	protected override suspend fun deleteSamples(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM voiceprint_samples WHERE segmentId = ? OR sourceLineId IN (SELECT id FROM transcript_lines WHERE segmentId = ?)"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_argIndex = 2
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Deletes the voiceprint exclusions recorded for the segment; nothing else is touched.
	 */
	protected override suspend fun deleteExclusions(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM voiceprint_exclusions WHERE segmentId = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Deletes memory items whose lineId points at a line of this segment; like deleteSamples it
	 * finds them through transcript_lines, so it has to run while those lines still exist.
	 */
	protected override suspend fun deleteLineItems(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM memory_items WHERE lineId IN (SELECT id FROM transcript_lines WHERE segmentId = ?)"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Deletes memory events linked to this segment's lines only when no line of another segment
	 * also links them. Event 7 linked from lines of segments 3 and 4 survives deleting segment 3,
	 * while event 8 linked only from segment 3 is removed. It also depends on the lines still
	 * being present.
	 */
	protected override suspend fun deleteExclusiveEvents(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM memory_events WHERE id IN (SELECT eventId FROM transcript_lines WHERE segmentId = ?) AND NOT EXISTS (SELECT 1 FROM transcript_lines l WHERE l.eventId = memory_events.id AND l.segmentId != ?)"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_argIndex = 2
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Removes only the segments row; lines, attempts, samples, exclusions, items and events are
	 * handled by the separate statements around it.
	 */
	protected override suspend fun deleteSegmentRow(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM segments WHERE id = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Moves a SkippedPlayback segment to Pending with attempts, retry time, error and completedAt
	 * cleared, returning the changed row count; 0 means the id is unknown or the segment is in
	 * another status, so a repeat call after success returns 0.
	 */
	public override suspend fun transcribeAnyway(id: Long): Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET status = 'Pending', attempts = 0, nextRetryAt = NULL, error = NULL, completedAt = NULL WHERE id = ? AND status = 'SkippedPlayback'"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Marks a Running segment as SkippedEnv, stamping at into both completedAt and
	 * voiceprintProcessedAt, unless env_sounds holds a row for that segment with restored = 1 or
	 * reportedWrong = 1. Returns the changed row count, so 0 tells the caller the skip was blocked
	 * or the segment was not Running.
	 */
	public override suspend fun finishEnvSkip(id: Long, at: Long): Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = """
	                UPDATE segments SET status = 'SkippedEnv', completedAt = ?, nextRetryAt = NULL, error = NULL, voiceprintProcessedAt = ? WHERE id = ? AND status = 'Running' AND NOT EXISTS (SELECT 1 FROM env_sounds WHERE segmentId = ? AND (restored = 1 OR reportedWrong = 1))
	        """.trimIndent()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, at)
			_argIndex = 2
			_stmt.bindLong(_argIndex, at)
			_argIndex = 3
			_stmt.bindLong(_argIndex, id)
			_argIndex = 4
			// Four placeholders in SQL order: at, at, the id for the WHERE clause, the id for the
			// env_sounds subquery.
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Records the speaker-separation choice only once: the WHERE clause requires separateSpeakers
	 * to be NULL, so after rememberSpeakers(5, true) a later rememberSpeakers(5, false) changes
	 * nothing and 1 stays stored.
	 */
	public override suspend fun rememberSpeakers(id: Long, on: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET separateSpeakers = ? WHERE id = ? AND separateSpeakers IS NULL"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			val _tmp: Int = if (on) 1 else 0
			_stmt.bindLong(_argIndex, _tmp.toLong())
			_argIndex = 2
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Claims a segment by moving it from Pending or Failed to Running and counting one more
	 * attempt, returning the changed row count. Since the status test and the change are one
	 * UPDATE, two callers racing on one id get 1 and 0, and only a non-zero result means the claim
	 * is held. nextRetryAt is not checked, so a Failed row can be claimed before its retry time.
	 */
	public override suspend fun claim(id: Long): Int = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET status = 'Running', attempts = attempts + 1, nextRetryAt = NULL, error = NULL WHERE id = ? AND status IN ('Pending', 'Failed')"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
			getTotalChangedRows(_connection)
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Deletes every transcript line of one segment; deleteSamples, deleteLineItems and
	 * deleteExclusiveEvents find their rows through these lines and so must run before it.
	 */
	public override suspend fun deleteLines(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM transcript_lines WHERE segmentId = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	public override suspend fun remapItemLine(old: Long, replacement: Long?): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE memory_items SET lineId = ? WHERE lineId = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			// An absent replacement has to go through bindNull; bindLong takes only a real number.
			if (replacement == null) {
				_stmt.bindNull(_argIndex)
			} else {
				_stmt.bindLong(_argIndex, replacement)
			}
			_argIndex = 2
			_stmt.bindLong(_argIndex, old)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Same remap as remapItemLine but on doneHintLineId, a separate column of memory_items, so
	 * items that point at old through both columns need both calls.
	 */
	public override suspend fun remapHintLine(old: Long, replacement: Long?): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE memory_items SET doneHintLineId = ? WHERE doneHintLineId = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			if (replacement == null) {
				_stmt.bindNull(_argIndex)
			} else {
				_stmt.bindLong(_argIndex, replacement)
			}
			_argIndex = 2
			_stmt.bindLong(_argIndex, old)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Adds millis to the stored sentMillis of one day; if that day has no row, nothing changes and
	 * no error is raised, so the row has to exist first, for example through insertUsage.
	 */
	public override suspend fun addUsage(day: String, millis: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE asr_usage SET sentMillis = sentMillis + ? WHERE day = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, millis)
			_argIndex = 2
			_stmt.bindText(_argIndex, day)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Adds millis to one segment's running sentMillis total; an unknown id changes nothing. Adding
	 * 1500 to a stored 2000 leaves 3500.
	 */
	public override suspend fun addSegmentUsage(id: Long, millis: Long): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE segments SET sentMillis = sentMillis + ? WHERE id = ?"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, millis)
			_argIndex = 2
			_stmt.bindLong(_argIndex, id)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Loads the transcript lines of every segment id key in the map and appends each line to that
	 * key's list. The lists are filled in place, so callers holding references to them see the
	 * lines without any return value.
	 */
	private fun __fetchRelationshiptranscriptLinesAsappGarvimexDataTranscriptLineEntity(_connection: SQLiteConnection, _map: LongSparseArray<MutableList<TranscriptLineEntity>>) {
		// No keys means no query at all.
		if (_map.isEmpty()) {
			return
		}
		// Above 999 keys the map is split into smaller maps that each pass this check, and this
		// method runs once per part; the part maps hold the same list objects, so lines land in
		// the original map's lists. Each IN list thus stays within 999 bound parameters.
		if (_map.size() > 999) {
			recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
				__fetchRelationshiptranscriptLinesAsappGarvimexDataTranscriptLineEntity(_connection, _tmpMap)
			}
			return
		}
		val _stringBuilder: StringBuilder = StringBuilder()
		// Columns are named explicitly so their positions are fixed, which is why the indexes
		// below are constants rather than looked up.
		_stringBuilder.append("SELECT `id`,`segmentId`,`startAt`,`endAt`,`text`,`speakerTag`,`speakerName`,`eventId`,`digestedAt`,`speakerScore`,`speakerPersonId`,`speakerManual`,`voiceInputJson`,`voiceInputPendingUntil`,`originalText` FROM `transcript_lines` WHERE `segmentId` IN (")
		val _inputSize: Int = _map.size()
		appendPlaceholders(_stringBuilder, _inputSize)
		_stringBuilder.append(")")
		val _sql: String = _stringBuilder.toString()
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		// Binds keys in the map's index order from keyAt(0) upward; order does not affect the IN
		// match.
		var _argIndex: Int = 1
		for (_index: Int in 0 until _map.size()) {
			val _item: Long = _map.keyAt(_index)
			_stmt.bindLong(_argIndex, _item)
			_argIndex++
		}
		try {
			// segmentId is looked up by name, and if it were absent the method returns early with
			// every list left empty; the finally still closes the statement.
			val _itemKeyIndex: Int = getColumnIndex(_stmt, "segmentId")
			if (_itemKeyIndex == -1) {
				return
			}
			// These constants mirror the order of the SELECT list above; reordering that list
			// without changing them would read the wrong columns.
			val _columnIndexOfId: Int = 0
			val _columnIndexOfSegmentId: Int = 1
			val _columnIndexOfStartAt: Int = 2
			val _columnIndexOfEndAt: Int = 3
			val _columnIndexOfText: Int = 4
			val _columnIndexOfSpeakerTag: Int = 5
			val _columnIndexOfSpeakerName: Int = 6
			val _columnIndexOfEventId: Int = 7
			val _columnIndexOfDigestedAt: Int = 8
			val _columnIndexOfSpeakerScore: Int = 9
			val _columnIndexOfSpeakerPersonId: Int = 10
			val _columnIndexOfSpeakerManual: Int = 11
			val _columnIndexOfVoiceInputJson: Int = 12
			val _columnIndexOfVoiceInputPendingUntil: Int = 13
			val _columnIndexOfOriginalText: Int = 14
			// No ORDER BY, so lines are appended in whatever order SQLite returns them, and
			// exportSegments and day pass these lists on without sorting.
			while (_stmt.step()) {
				val _tmpKey: Long = _stmt.getLong(_itemKeyIndex)
				// Rows whose segmentId is not a key are skipped; with the IN filter each row found
				// belongs to one of the keys.
				val _tmpRelation: MutableList<TranscriptLineEntity>? = _map[_tmpKey]
				if (_tmpRelation != null) {
					val _item_1: TranscriptLineEntity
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
					// Built with the same fifteen-value order as linesForRedo and voiceInputs.
					_item_1 = TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
					_tmpRelation.add(_item_1)
				}
			}
		} finally {
			_stmt.close()
		}
	}

	/**
	 * Reports no type converter classes for this DAO; the bindings above use only long, double,
	 * text and null.
	 */
	public companion object {
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
