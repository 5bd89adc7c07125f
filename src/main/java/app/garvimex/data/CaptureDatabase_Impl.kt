/*
 * Defines the capture database's full schema for Room. It creates the tables, indexes and FTS4
 * tables in a new file, and checks an existing file table by table against the shape it expects.
 * It also hands out the DAO implementations, each built around this same instance. When Room opens
 * the file it asks createOpenDelegate for a delegate. It then creates or migrates the schema,
 * validates it with onValidateSchema, and finally calls onOpen, which turns on foreign keys and
 * starts change tracking. The same table list appears in several places, so a new table must be
 * added everywhere.
 */
package app.garvimex.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import app.garvimex.envsound.EnvSoundDao
import app.garvimex.envsound.EnvSoundDao_Impl
import app.garvimex.importer.ImportRecordDao
import app.garvimex.importer.ImportRecordDao_Impl
import app.garvimex.push.PushDao
import app.garvimex.push.PushDao_Impl
import app.garvimex.redo.RedoDao
import app.garvimex.redo.RedoDao_Impl
import app.garvimex.skills.SkillDao
import app.garvimex.skills.SkillDao_Impl
import app.garvimex.things.ThingDao
import app.garvimex.things.ThingDao_Impl
import kotlin.reflect.KClass

/**
 * Concrete database class for the abstract CaptureDatabase. Every DAO it returns is constructed
 * with this instance as its only argument. The schema version and identity hash handed to Room
 * come from createOpenDelegate. The suppression covers unchecked-cast warnings and the
 * underscore-prefixed local names used throughout the body.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CaptureDatabase_Impl : CaptureDatabase() {
  /**
   * Each DAO field is a Kotlin lazy delegate in its default synchronized mode. The implementation
   * is built on the first call to its accessor, and only once even if two threads make that first
   * call together. Every later call gets the same object back, and a DAO that is never asked for
   * is never constructed. The fourteen fields that follow use the same pattern.
   */
  private val _importRecordDao: Lazy<ImportRecordDao> = lazy {
    ImportRecordDao_Impl(this)
  }

  private val _thingDao: Lazy<ThingDao> = lazy {
    ThingDao_Impl(this)
  }

  private val _redoDao: Lazy<RedoDao> = lazy {
    RedoDao_Impl(this)
  }

  private val _envSoundDao: Lazy<EnvSoundDao> = lazy {
    EnvSoundDao_Impl(this)
  }

  private val _pushDao: Lazy<PushDao> = lazy {
    PushDao_Impl(this)
  }

  /**
   * PrivacyDao, CaptureDao and the other DAO types named here without an import are resolved from
   * this class's own package.
   */
  private val _privacyDao: Lazy<PrivacyDao> = lazy {
    PrivacyDao_Impl(this)
  }

  private val _captureDao: Lazy<CaptureDao> = lazy {
    CaptureDao_Impl(this)
  }

  private val _voiceInputDao: Lazy<VoiceInputDao> = lazy {
    VoiceInputDao_Impl(this)
  }

  private val _transcribeDao: Lazy<TranscribeDao> = lazy {
    TranscribeDao_Impl(this)
  }

  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }

  private val _recurrenceDao: Lazy<RecurrenceDao> = lazy {
    RecurrenceDao_Impl(this)
  }

  private val _voiceprintDao: Lazy<VoiceprintDao> = lazy {
    VoiceprintDao_Impl(this)
  }

  private val _askDao: Lazy<AskDao> = lazy {
    AskDao_Impl(this)
  }

  private val _reviewDao: Lazy<ReviewDao> = lazy {
    ReviewDao_Impl(this)
  }

  private val _skillDao: Lazy<SkillDao> = lazy {
    SkillDao_Impl(this)
  }

  /**
   * Builds the delegate Room consults while opening the file. The object keeps no state of its
   * own, so each call yields an independent delegate that behaves the same way.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 31, is the schema version. Room compares it with the version stored in
    // the file to choose between creating the schema, migrating it or just opening it. The second
    // string is the identity hash that createAllTables writes into room_master_table. Room checks
    // the stored hash against it, so a file with a different hash is rejected even when the
    // versions agree. Room also accepts a match against the third string.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(31, "6aae5c815169bc69dd9c3aabed0b9ffe", "f68dcf330e7fd4e391cc17d42ae1e081") {
      // Creates every table and index when Room builds the schema from nothing. Each statement
      // uses IF NOT EXISTS, so existing tables and their rows are left alone. Parents come before
      // the tables that reference them: import_records before segments, segments before
      // transcript_lines and env_sounds, memory_events before memory_items, and ask_conversations
      // before ask_messages. Whatever a statement declares must match the TableInfo built for that
      // table in onValidateSchema, or the next open fails validation.
      override fun createAllTables(connection: SQLiteConnection) {
        // The path itself is the primary key, so each path can be stored at most once. Inserting
        // the same path again raises a constraint error unless the insert asks SQLite to ignore or
        // replace the conflicting row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `privacy_file_cleanup` (`path` TEXT NOT NULL, PRIMARY KEY(`path`))")
        // AUTOINCREMENT makes SQLite issue ids larger than any it has issued before, so an id
        // freed by a delete is never handed to a new row. aliasesJson is plain TEXT, and SQLite
        // does not check that it holds valid JSON. Every column is NOT NULL and none has a
        // default, so an insert must bind all six values besides the id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `things` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `aliasesJson` TEXT NOT NULL, `owner` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL)")
        // thingId, sourceLineId and sameAsId are nullable integers with no foreign key clause.
        // SQLite neither checks that they point at existing rows nor clears them when those rows
        // are deleted; they stay consistent only through the code that writes them. status and
        // origin are free TEXT with no CHECK clause, so the schema does not limit their values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `thing_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `thingId` INTEGER, `name` TEXT NOT NULL, `action` TEXT NOT NULL, `place` TEXT, `who` TEXT, `owner` TEXT NOT NULL, `at` INTEGER NOT NULL, `sourceLineId` INTEGER, `sourceText` TEXT, `status` TEXT NOT NULL, `origin` TEXT NOT NULL, `explicit` INTEGER NOT NULL, `sameAsId` INTEGER, `createdAt` INTEGER NOT NULL, `acceptedAt` INTEGER, `aliasesJson` TEXT NOT NULL)")
        // Four non-unique single-column indexes follow, on thingId, sourceLineId, at and status,
        // and duplicate values are allowed in each. Each one lets a lookup or range on that column
        // use the index instead of scanning the table. onValidateSchema expects all four, so
        // dropping one here without also changing the check makes the next open fail.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_thing_records_thingId` ON `thing_records` (`thingId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_thing_records_sourceLineId` ON `thing_records` (`sourceLineId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_thing_records_at` ON `thing_records` (`at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_thing_records_status` ON `thing_records` (`status`)")
        // slot is the sole INTEGER primary key, so SQLite uses it as the rowid and each slot value
        // holds at most one row. failedEnd is the only nullable column. The revision and failures
        // counters have no DEFAULT, so every insert must supply them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `thing_watch_state` (`slot` INTEGER NOT NULL, `watermark` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `failedEnd` INTEGER, `failures` INTEGER NOT NULL, PRIMARY KEY(`slot`))")
        // byChannel, ingestComplete, revision, summaryRequested and speakersReady are NOT NULL
        // integers with no defaults, so every insert must bind them. error and cardId are the only
        // nullable columns. This table is the parent of segments.importRecordId, so deleting a row
        // here reaches into segments once foreign keys are on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `import_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pendingId` TEXT NOT NULL, `fileName` TEXT NOT NULL, `kind` TEXT NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `byChannel` INTEGER NOT NULL, `status` TEXT NOT NULL, `error` TEXT, `cardId` INTEGER, `ingestComplete` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `summaryRequested` INTEGER NOT NULL, `speakersReady` INTEGER NOT NULL)")
        // pendingId is unique across all import records. A second insert with the same pendingId
        // fails with a constraint error, unless the insert statement chooses to replace or ignore
        // on conflict. This makes pendingId usable as a lookup key separate from the numeric id.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_import_records_pendingId` ON `import_records` (`pendingId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_import_records_startAt` ON `import_records` (`startAt`)")
        // Like thing_watch_state, this table is keyed by slot, so each slot value holds at most
        // one snapshot row. jobId, payload and applied are all NOT NULL with no defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `redo_snapshot` (`slot` INTEGER NOT NULL, `jobId` TEXT NOT NULL, `at` INTEGER NOT NULL, `payload` TEXT NOT NULL, `applied` INTEGER NOT NULL, PRIMARY KEY(`slot`))")
        // attempts, sentMillis, playbackMillis and redoPending default to 0, so an INSERT may
        // leave them out and they start at zero. importRecordId references import_records.id with
        // ON DELETE SET NULL. For example, deleting import record 7 keeps its segments and sets
        // their importRecordId to NULL, once onOpen has enabled foreign keys. A NULL
        // importRecordId is never checked against import_records.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `segments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `sourceId` TEXT NOT NULL, `path` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL DEFAULT 0, `nextRetryAt` INTEGER, `error` TEXT, `completedAt` INTEGER, `logId` TEXT, `sentMillis` INTEGER NOT NULL DEFAULT 0, `voiceprintProcessedAt` INTEGER, `playbackMillis` INTEGER NOT NULL DEFAULT 0, `firstFailedAt` INTEGER, `asrSource` TEXT, `redoPending` INTEGER NOT NULL DEFAULT 0, `separateSpeakers` INTEGER, `importRecordId` INTEGER, `importChannel` INTEGER, `speakerCount` INTEGER, FOREIGN KEY(`importRecordId`) REFERENCES `import_records`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_segments_startAt` ON `segments` (`startAt`)")
        // path is unique, so two segment rows can never name the same file. Under the default
        // conflict policy, an insert with a path that already exists fails instead of creating a
        // duplicate.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_segments_path` ON `segments` (`path`)")
        // The index on importRecordId lets SQLite find the child segments quickly when it applies
        // SET NULL after an import record is deleted. Without it, each such delete would scan the
        // whole segments table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_segments_importRecordId` ON `segments` (`importRecordId`)")
        // Only at and type are required besides the id. detail, batteryPercent, charging, gapStart
        // and gapEnd are all nullable, so a row may leave any of them empty.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watchdog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `type` TEXT NOT NULL, `detail` TEXT, `batteryPercent` INTEGER, `charging` INTEGER, `gapStart` INTEGER, `gapEnd` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watchdog_at` ON `watchdog` (`at`)")
        // Every column is NOT NULL and none has a default. The ascending index on at, like those
        // on watchdog, battery and app_power, lets SQLite read rows in time order or seek a time
        // range without sorting.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `heartbeats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `intervalStart` INTEGER NOT NULL, `running` INTEGER NOT NULL, `session` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_heartbeats_at` ON `heartbeats` (`at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `battery` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `percent` INTEGER, `charging` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_battery_at` ON `battery` (`at`)")
        // segmentId is required and references segments.id with ON DELETE CASCADE. Deleting
        // segment 12 therefore also deletes every line whose segmentId is 12, once foreign keys
        // are on. eventId and speakerPersonId have no foreign key, so they are not cleared when
        // the rows they name disappear. speakerManual defaults to 0 and may be left out of an
        // insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcript_lines` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `segmentId` INTEGER NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `text` TEXT NOT NULL, `speakerTag` TEXT, `speakerName` TEXT, `eventId` INTEGER, `digestedAt` INTEGER, `speakerScore` REAL, `speakerPersonId` INTEGER, `speakerManual` INTEGER NOT NULL DEFAULT 0, `voiceInputJson` TEXT, `voiceInputPendingUntil` INTEGER, `originalText` TEXT, FOREIGN KEY(`segmentId`) REFERENCES `segments`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcript_lines_segmentId` ON `transcript_lines` (`segmentId`)")
        // Finding the lines tied to one event uses this index instead of a scan. The segmentId
        // index above also serves the cascade, which looks up child rows by segmentId on every
        // segment delete.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcript_lines_eventId` ON `transcript_lines` (`eventId`)")
        // day is a TEXT primary key, so there is at most one usage row per distinct day string.
        // Two different spellings of the same date would become two separate rows, because the key
        // is compared as text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `asr_usage` (`day` TEXT NOT NULL, `sentMillis` INTEGER NOT NULL, PRIMARY KEY(`day`))")
        // segmentId is a plain nullable integer with no foreign key, so attempt rows remain after
        // their segment is deleted, unlike transcript lines and env_sounds rows. There is no index
        // on segmentId, so filtering attempts by segment scans the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `asr_attempts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `segmentId` INTEGER, `at` INTEGER NOT NULL, `result` TEXT NOT NULL, `errorType` TEXT, `elapsedMillis` INTEGER NOT NULL, `sentMillis` INTEGER NOT NULL, `logId` TEXT)")
        // deleted and starred default to 0. Every other NOT NULL column has no default and must be
        // bound on insert. The three original* columns are nullable TEXT and sit beside title,
        // summary and pointsJson.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `scene` TEXT NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `pointsJson` TEXT NOT NULL, `peopleJson` TEXT NOT NULL, `place` TEXT, `emotion` TEXT, `intensity` INTEGER, `important` INTEGER NOT NULL, `deleted` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `model` TEXT NOT NULL, `starred` INTEGER NOT NULL DEFAULT 0, `starredAt` INTEGER, `editedAt` INTEGER, `originalTitle` TEXT, `originalSummary` TEXT, `originalPointsJson` TEXT, `sourceKind` TEXT, `sourcePath` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_events_startAt` ON `memory_events` (`startAt`)")
        // eventId references memory_events.id with ON DELETE CASCADE, but eventId is nullable. An
        // item with a NULL eventId needs no parent and is untouched when events are deleted, while
        // an item with eventId 5 is removed together with event 5. Six columns have defaults, and
        // two of them are text: dismissedDoneLinesJson starts as '[]' and origin as 'digest' when
        // an insert leaves them out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventId` INTEGER, `category` TEXT NOT NULL, `kind` TEXT, `content` TEXT NOT NULL, `dueText` TEXT, `dueAt` INTEGER, `who` TEXT, `lineId` INTEGER, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `doneAt` INTEGER, `statusChangedAt` INTEGER, `sortOrder` INTEGER, `mergedInto` INTEGER, `noMerge` INTEGER NOT NULL DEFAULT 0, `deleted` INTEGER NOT NULL DEFAULT 0, `editedAt` INTEGER, `doneHintLineId` INTEGER, `doneHintAt` INTEGER, `dismissedDoneLinesJson` TEXT NOT NULL DEFAULT '[]', `reminderVersion` INTEGER NOT NULL DEFAULT 0, `origin` TEXT NOT NULL DEFAULT 'digest', `sourceText` TEXT, `strongReminder` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`eventId`) REFERENCES `memory_events`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_items_eventId` ON `memory_items` (`eventId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_items_status` ON `memory_items` (`status`)")
        // Items carry three separate single-column indexes, on eventId, status and dueAt. The
        // eventId index also speeds up the cascade from memory_events.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_items_dueAt` ON `memory_items` (`dueAt`)")
        // The primary key is the pair (day, purpose), so each purpose has at most one row per day.
        // Rows ('d1','p1') and ('d1','p2') can coexist, but a second ('d1','p1') conflicts. The
        // _v2 suffix is part of the table name, and the validation list and the tracker list must
        // use it too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `llm_usage_v2` (`day` TEXT NOT NULL, `purpose` TEXT NOT NULL, `promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `calls` INTEGER NOT NULL, PRIMARY KEY(`day`, `purpose`))")
        // capacityMah is the only REAL column, and charging is the only nullable one. Every other
        // counter, such as cpuMs, txBytes, rxBytes and micMs, must be supplied on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_power` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `elapsedMs` INTEGER NOT NULL, `session` TEXT NOT NULL, `cpuMs` INTEGER NOT NULL, `txBytes` INTEGER NOT NULL, `rxBytes` INTEGER NOT NULL, `micMs` INTEGER NOT NULL, `charging` INTEGER, `chargeEpoch` INTEGER NOT NULL, `capacityMah` REAL NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_power_at` ON `app_power` (`at`)")
        // personId defaults to 0, not NULL, so a sample inserted without a person stores 0.
        // sourceLineId, segmentId and groupKey are nullable. vector is a BLOB that SQLite stores
        // byte for byte as the writer provides it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `voiceprint_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `sourceLineId` INTEGER, `segmentId` INTEGER, `groupKey` TEXT, `vector` BLOB NOT NULL, `durationMillis` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `personId` INTEGER NOT NULL DEFAULT 0)")
        // This index is unique over the pair (segmentId, groupKey). SQLite treats NULLs in a
        // unique index as distinct, so the rule only applies when both values are set. Inserting
        // (3,'a') twice conflicts, but (3,NULL) or (NULL,NULL) can repeat any number of times.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_voiceprint_samples_segmentId_groupKey` ON `voiceprint_samples` (`segmentId`, `groupKey`)")
        // The composite primary key is (segmentId, groupKey), and both columns are NOT NULL.
        // Unlike samples, each pair can therefore appear at most once, with no NULL gap. There is
        // no foreign key to segments, so exclusions remain after their segment is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `voiceprint_exclusions` (`segmentId` INTEGER NOT NULL, `groupKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`segmentId`, `groupKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `voiceprint_people` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Person names are unique, so adding a second person with an existing name fails under the
        // default conflict policy. The index uses SQLite's default BINARY collation, so names that
        // differ only in letter case count as different.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_voiceprint_people_name` ON `voiceprint_people` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ask_conversations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdAt` INTEGER NOT NULL, `title` TEXT NOT NULL)")
        // conversationId references ask_conversations.id with ON DELETE CASCADE, so removing
        // conversation 4 also removes all its messages. conversationId is NOT NULL, so once
        // foreign keys are on, every message must point at an existing conversation. The index on
        // conversationId serves both per-conversation reads and the cascade.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ask_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` INTEGER NOT NULL, `role` TEXT NOT NULL, `text` TEXT NOT NULL, `sourcesJson` TEXT NOT NULL, `at` INTEGER NOT NULL, `error` TEXT, `actionJson` TEXT, FOREIGN KEY(`conversationId`) REFERENCES `ask_conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ask_messages_conversationId` ON `ask_messages` (`conversationId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reviews` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT NOT NULL, `brief` TEXT NOT NULL, `sectionsJson` TEXT NOT NULL, `generatedAt` INTEGER NOT NULL, `model` TEXT NOT NULL)")
        // The triple (type, startDate, endDate) is unique, so only one review row can exist for a
        // given type and date range. A second insert for the same range conflicts unless the
        // writer replaces the row. The dates are TEXT, so two rows count as the same range only if
        // they use the same string form.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_reviews_type_startDate_endDate` ON `reviews` (`type`, `startDate`, `endDate`)")
        // These three FTS4 virtual tables hold searchable text, and SQLite keeps their rows in
        // shadow tables whose names end in _content. No content table or trigger links them to
        // transcript_lines, memory_events or memory_items, so the code that writes them must also
        // add and remove their rows. The NOT NULL text is kept in the declaration, but FTS4 does
        // not enforce column constraints.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `lines_fts` USING FTS4(`text` TEXT NOT NULL)")
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `events_fts` USING FTS4(`title` TEXT NOT NULL, `summary` TEXT NOT NULL, `points` TEXT NOT NULL)")
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `items_fts` USING FTS4(`content` TEXT NOT NULL)")
        // The table is keyed by (kind, refId), so each referenced row of one kind has exactly one
        // stored vector. refId has no foreign key, so deleting the source row leaves its embedding
        // in place. model, dim and updatedAt are stored with every vector.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `embeddings` (`kind` TEXT NOT NULL, `refId` INTEGER NOT NULL, `model` TEXT NOT NULL, `dim` INTEGER NOT NULL, `vector` BLOB NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`kind`, `refId`))")
        // id is a TEXT primary key, so a pending digest is identified by a string. lineIds is held
        // as one TEXT value, not as a row per line. thingRevision is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `digest_pending` (`id` TEXT NOT NULL, `lineIds` TEXT NOT NULL, `content` TEXT NOT NULL, `day` TEXT NOT NULL, `promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `thingRevision` INTEGER, PRIMARY KEY(`id`))")
        // segmentId is both the primary key and a foreign key to segments.id with ON DELETE
        // CASCADE. A segment therefore has at most one row here, and that row is deleted along
        // with the segment. As an INTEGER primary key, segmentId is the rowid, so no separate
        // index is needed for it or for the cascade; only startAt gets one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `env_sounds` (`segmentId` INTEGER NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `path` TEXT NOT NULL, `verdict` TEXT NOT NULL, `reason` TEXT, `tags` TEXT NOT NULL, `sounds` TEXT NOT NULL, `scores` TEXT NOT NULL, `skipped` INTEGER NOT NULL, `markMedia` INTEGER NOT NULL, `restored` INTEGER NOT NULL, `reportedWrong` INTEGER NOT NULL, `elapsedMs` INTEGER NOT NULL, PRIMARY KEY(`segmentId`), FOREIGN KEY(`segmentId`) REFERENCES `segments`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_env_sounds_startAt` ON `env_sounds` (`startAt`)")
        // date is an INTEGER here, unlike the TEXT dates in reviews. Both indexes have date in
        // them: one on date alone and one on (skillId, date), so a query by date, or by skill and
        // date, avoids a full scan. endAt and deletedAt are the only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `skill_cards` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `skillId` TEXT NOT NULL, `skillVersion` INTEGER NOT NULL, `skillName` TEXT NOT NULL, `icon` TEXT NOT NULL, `date` INTEGER NOT NULL, `entity` TEXT NOT NULL, `at` INTEGER NOT NULL, `endAt` INTEGER, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `fieldsJson` TEXT NOT NULL, `valuesJson` TEXT NOT NULL, `evidenceJson` TEXT NOT NULL, `generatedAt` INTEGER NOT NULL, `manual` INTEGER NOT NULL, `deletedAt` INTEGER, `aliasesJson` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_skill_cards_date` ON `skill_cards` (`date`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_skill_cards_skillId_date` ON `skill_cards` (`skillId`, `date`)")
        // Every column is NOT NULL and none has a default, so each insert binds all nine values
        // besides the id. The index leads with skillId, so it helps queries filtering on skillId,
        // with or without date, but not queries on date alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `skill_runs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `skillId` TEXT NOT NULL, `date` INTEGER NOT NULL, `at` INTEGER NOT NULL, `ok` INTEGER NOT NULL, `result` TEXT NOT NULL, `tokens` INTEGER NOT NULL, `kind` TEXT NOT NULL, `retryable` INTEGER NOT NULL, `purpose` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_skill_runs_skillId_date` ON `skill_runs` (`skillId`, `date`)")
        // weekdays is NOT NULL TEXT, so every rule needs a weekdays string. monthDay, endEpochDay
        // and maxCount are nullable and may stay empty. timeMinutes and the epoch-day columns are
        // plain integers that SQLite does not range-check. The enabled index lets a lookup of
        // enabled rules avoid a full scan.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recurring_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `note` TEXT, `type` TEXT NOT NULL, `weekdays` TEXT NOT NULL, `monthDay` INTEGER, `timeMinutes` INTEGER NOT NULL, `startEpochDay` INTEGER NOT NULL, `endType` TEXT NOT NULL, `endEpochDay` INTEGER, `maxCount` INTEGER, `enabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recurring_rules_enabled` ON `recurring_rules` (`enabled`)")
        // Keyed by (ruleId, epochDay), so a rule has at most one exception row per day. There is
        // no foreign key to recurring_rules, so deleting a rule leaves its exceptions behind.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recurring_exceptions` (`ruleId` INTEGER NOT NULL, `epochDay` INTEGER NOT NULL, `state` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`ruleId`, `epochDay`))")
        // room_master_table is Room's own record of the schema identity and is not one of the
        // entity tables. It is created last here and is never validated or dropped by this class.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed key 42 makes INSERT OR REPLACE overwrite the same single row each time. The
        // stored hash must equal the first string passed to the delegate constructor, because Room
        // reads it back on later opens to decide whether the file matches this schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6aae5c815169bc69dd9c3aabed0b9ffe')")
      }

      // Drops every entity table when Room discards the schema instead of migrating it. Dropping a
      // table also drops its indexes, and for the FTS4 tables their shadow tables, so no DROP
      // INDEX is needed. IF EXISTS keeps the method working on a file that lacks some of the
      // tables. room_master_table is not dropped.
      override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `privacy_file_cleanup`")
        connection.execSQL("DROP TABLE IF EXISTS `things`")
        connection.execSQL("DROP TABLE IF EXISTS `thing_records`")
        connection.execSQL("DROP TABLE IF EXISTS `thing_watch_state`")
        connection.execSQL("DROP TABLE IF EXISTS `import_records`")
        connection.execSQL("DROP TABLE IF EXISTS `redo_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `segments`")
        connection.execSQL("DROP TABLE IF EXISTS `watchdog`")
        connection.execSQL("DROP TABLE IF EXISTS `heartbeats`")
        connection.execSQL("DROP TABLE IF EXISTS `battery`")
        connection.execSQL("DROP TABLE IF EXISTS `transcript_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `asr_usage`")
        connection.execSQL("DROP TABLE IF EXISTS `asr_attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_events`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_items`")
        connection.execSQL("DROP TABLE IF EXISTS `llm_usage_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `app_power`")
        connection.execSQL("DROP TABLE IF EXISTS `voiceprint_samples`")
        connection.execSQL("DROP TABLE IF EXISTS `voiceprint_exclusions`")
        connection.execSQL("DROP TABLE IF EXISTS `voiceprint_people`")
        connection.execSQL("DROP TABLE IF EXISTS `ask_conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `ask_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `reviews`")
        connection.execSQL("DROP TABLE IF EXISTS `lines_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `events_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `items_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `embeddings`")
        connection.execSQL("DROP TABLE IF EXISTS `digest_pending`")
        connection.execSQL("DROP TABLE IF EXISTS `env_sounds`")
        connection.execSQL("DROP TABLE IF EXISTS `skill_cards`")
        connection.execSQL("DROP TABLE IF EXISTS `skill_runs`")
        connection.execSQL("DROP TABLE IF EXISTS `recurring_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `recurring_exceptions`")
      }

      // Runs on each open, after creation or migration and after validation have succeeded.
      override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up Room's change tracking on this connection once the schema is known to be valid.
        // From then on, writes to the tracked tables can be reported through the tracker built in
        // createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      // Before any migration step runs, dropFtsSyncTriggers removes the triggers Room uses to keep
      // FTS tables in sync with their content tables. Migrations then run on tables without those
      // triggers attached.
      override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Compares the live file with the expected schema one table at a time, in a fixed order, and
      // returns as soon as one table differs. When several tables differ, only the first in this
      // order is reported. Tables in the file that are not listed here, such as room_master_table,
      // are never checked. For each ordinary table the method builds the expected TableInfo, reads
      // the actual one with TableInfo.read, and compares the two with equals.
      override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPrivacyFileCleanup: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The Column arguments are name, declared type, NOT NULL flag, primary key position and
        // default value as SQL text. Position 0 means the column is not in the primary key, while
        // 1 and 2 give its order in a composite key. Here path is TEXT, NOT NULL and the sole key
        // at position 1.
        _columnsPrivacyFileCleanup.put("path", TableInfo.Column("path", "TEXT", true, 1, null, 1))
        val _foreignKeysPrivacyFileCleanup: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesPrivacyFileCleanup: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoPrivacyFileCleanup: TableInfo = TableInfo("privacy_file_cleanup", _columnsPrivacyFileCleanup, _foreignKeysPrivacyFileCleanup, _indicesPrivacyFileCleanup)
        val _existingPrivacyFileCleanup: TableInfo = TableInfo.read(connection, "privacy_file_cleanup")
        // Equality covers the table name and each column's name, type affinity, nullability,
        // primary key position and expected default, plus the foreign keys and indices. A file
        // table that has gained or lost a column, or has a nullable column where NOT NULL is
        // expected, fails here.
        if (!_infoPrivacyFileCleanup.equals(_existingPrivacyFileCleanup)) {
          // On mismatch the result carries false and a message. The message starts with the table
          // name and the entity class in parentheses. It then gives an Expected: block with the
          // expected TableInfo and a Found: block with what the file holds, so the two
          // descriptions can be read side by side when Room reports the failure.
          return RoomOpenDelegate.ValidationResult(false, """
              |privacy_file_cleanup(app.garvimex.data.PrivacyFileCleanup).
              | Expected:
              |""".trimMargin() + _infoPrivacyFileCleanup + """
              |
              | Found:
              |""".trimMargin() + _existingPrivacyFileCleanup)
        }
        // The same steps repeat for things: seven expected columns, id as sole key, and no foreign
        // keys or indices. If a migration left deleted nullable, this comparison would fail even
        // if every stored value were present.
        val _columnsThings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsThings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsThings.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsThings.put("aliasesJson", TableInfo.Column("aliasesJson", "TEXT", true, 0, null, 1))
        _columnsThings.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, 1))
        _columnsThings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsThings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsThings.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, 1))
        val _foreignKeysThings: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesThings: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoThings: TableInfo = TableInfo("things", _columnsThings, _foreignKeysThings, _indicesThings)
        val _existingThings: TableInfo = TableInfo.read(connection, "things")
        if (!_infoThings.equals(_existingThings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |things(app.garvimex.things.ThingRow).
              | Expected:
              |""".trimMargin() + _infoThings + """
              |
              | Found:
              |""".trimMargin() + _existingThings)
        }
        // thing_records expects seventeen columns. thingId, place, who, sourceLineId, sourceText,
        // sameAsId and acceptedAt have false as their NOT NULL flag, and these flags must match
        // the CREATE statement, or an upgraded file is rejected.
        val _columnsThingRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsThingRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsThingRecords.put("thingId", TableInfo.Column("thingId", "INTEGER", false, 0, null, 1))
        _columnsThingRecords.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsThingRecords.put("action", TableInfo.Column("action", "TEXT", true, 0, null, 1))
        _columnsThingRecords.put("place", TableInfo.Column("place", "TEXT", false, 0, null, 1))
        _columnsThingRecords.put("who", TableInfo.Column("who", "TEXT", false, 0, null, 1))
        _columnsThingRecords.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, 1))
        _columnsThingRecords.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsThingRecords.put("sourceLineId", TableInfo.Column("sourceLineId", "INTEGER", false, 0, null, 1))
        _columnsThingRecords.put("sourceText", TableInfo.Column("sourceText", "TEXT", false, 0, null, 1))
        _columnsThingRecords.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsThingRecords.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null, 1))
        _columnsThingRecords.put("explicit", TableInfo.Column("explicit", "INTEGER", true, 0, null, 1))
        _columnsThingRecords.put("sameAsId", TableInfo.Column("sameAsId", "INTEGER", false, 0, null, 1))
        _columnsThingRecords.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsThingRecords.put("acceptedAt", TableInfo.Column("acceptedAt", "INTEGER", false, 0, null, 1))
        _columnsThingRecords.put("aliasesJson", TableInfo.Column("aliasesJson", "TEXT", true, 0, null, 1))
        val _foreignKeysThingRecords: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesThingRecords: MutableSet<TableInfo.Index> = LinkedHashSet()
        // The Index arguments are name, unique flag, column list and per-column sort order. The
        // unique flag, columns and orders are all compared, so a file holding the same column
        // under a UNIQUE index, or a composite index with its columns swapped, fails validation.
        _indicesThingRecords.add(TableInfo.Index("index_thing_records_thingId", false, listOf("thingId"), listOf("ASC")))
        _indicesThingRecords.add(TableInfo.Index("index_thing_records_sourceLineId", false, listOf("sourceLineId"), listOf("ASC")))
        _indicesThingRecords.add(TableInfo.Index("index_thing_records_at", false, listOf("at"), listOf("ASC")))
        _indicesThingRecords.add(TableInfo.Index("index_thing_records_status", false, listOf("status"), listOf("ASC")))
        val _infoThingRecords: TableInfo = TableInfo("thing_records", _columnsThingRecords, _foreignKeysThingRecords, _indicesThingRecords)
        val _existingThingRecords: TableInfo = TableInfo.read(connection, "thing_records")
        if (!_infoThingRecords.equals(_existingThingRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |thing_records(app.garvimex.things.ThingRecordRow).
              | Expected:
              |""".trimMargin() + _infoThingRecords + """
              |
              | Found:
              |""".trimMargin() + _existingThingRecords)
        }
        // thing_watch_state expects slot at key position 1, with failedEnd as the only column
        // flagged nullable, matching its CREATE statement.
        val _columnsThingWatchState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsThingWatchState.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null, 1))
        _columnsThingWatchState.put("watermark", TableInfo.Column("watermark", "INTEGER", true, 0, null, 1))
        _columnsThingWatchState.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, 1))
        _columnsThingWatchState.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, 1))
        _columnsThingWatchState.put("failedEnd", TableInfo.Column("failedEnd", "INTEGER", false, 0, null, 1))
        _columnsThingWatchState.put("failures", TableInfo.Column("failures", "INTEGER", true, 0, null, 1))
        val _foreignKeysThingWatchState: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesThingWatchState: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoThingWatchState: TableInfo = TableInfo("thing_watch_state", _columnsThingWatchState, _foreignKeysThingWatchState, _indicesThingWatchState)
        val _existingThingWatchState: TableInfo = TableInfo.read(connection, "thing_watch_state")
        if (!_infoThingWatchState.equals(_existingThingWatchState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |thing_watch_state(app.garvimex.things.ThingWatchState).
              | Expected:
              |""".trimMargin() + _infoThingWatchState + """
              |
              | Found:
              |""".trimMargin() + _existingThingWatchState)
        }
        // import_records expects fourteen columns, of which only error and cardId may be null.
        val _columnsImportRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsImportRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsImportRecords.put("pendingId", TableInfo.Column("pendingId", "TEXT", true, 0, null, 1))
        _columnsImportRecords.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, 1))
        _columnsImportRecords.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsImportRecords.put("startAt", TableInfo.Column("startAt", "INTEGER", true, 0, null, 1))
        _columnsImportRecords.put("endAt", TableInfo.Column("endAt", "INTEGER", true, 0, null, 1))
        _columnsImportRecords.put("byChannel", TableInfo.Column("byChannel", "INTEGER", true, 0, null, 1))
        _columnsImportRecords.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsImportRecords.put("error", TableInfo.Column("error", "TEXT", false, 0, null, 1))
        _columnsImportRecords.put("cardId", TableInfo.Column("cardId", "INTEGER", false, 0, null, 1))
        _columnsImportRecords.put("ingestComplete", TableInfo.Column("ingestComplete", "INTEGER", true, 0, null, 1))
        _columnsImportRecords.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, 1))
        _columnsImportRecords.put("summaryRequested", TableInfo.Column("summaryRequested", "INTEGER", true, 0, null, 1))
        _columnsImportRecords.put("speakersReady", TableInfo.Column("speakersReady", "INTEGER", true, 0, null, 1))
        val _foreignKeysImportRecords: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesImportRecords: MutableSet<TableInfo.Index> = LinkedHashSet()
        // The true unique flag must match the UNIQUE INDEX in the file. A migration that builds
        // this index without UNIQUE would fail here, even though the column is the same.
        _indicesImportRecords.add(TableInfo.Index("index_import_records_pendingId", true, listOf("pendingId"), listOf("ASC")))
        _indicesImportRecords.add(TableInfo.Index("index_import_records_startAt", false, listOf("startAt"), listOf("ASC")))
        val _infoImportRecords: TableInfo = TableInfo("import_records", _columnsImportRecords, _foreignKeysImportRecords, _indicesImportRecords)
        val _existingImportRecords: TableInfo = TableInfo.read(connection, "import_records")
        if (!_infoImportRecords.equals(_existingImportRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |import_records(app.garvimex.importer.ImportRecordRow).
              | Expected:
              |""".trimMargin() + _infoImportRecords + """
              |
              | Found:
              |""".trimMargin() + _existingImportRecords)
        }
        // redo_snapshot expects slot as sole key and four other required columns, with no foreign
        // keys or indices.
        val _columnsRedoSnapshot: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRedoSnapshot.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null, 1))
        _columnsRedoSnapshot.put("jobId", TableInfo.Column("jobId", "TEXT", true, 0, null, 1))
        _columnsRedoSnapshot.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsRedoSnapshot.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, 1))
        _columnsRedoSnapshot.put("applied", TableInfo.Column("applied", "INTEGER", true, 0, null, 1))
        val _foreignKeysRedoSnapshot: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesRedoSnapshot: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoRedoSnapshot: TableInfo = TableInfo("redo_snapshot", _columnsRedoSnapshot, _foreignKeysRedoSnapshot, _indicesRedoSnapshot)
        val _existingRedoSnapshot: TableInfo = TableInfo.read(connection, "redo_snapshot")
        if (!_infoRedoSnapshot.equals(_existingRedoSnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |redo_snapshot(app.garvimex.redo.RedoSnapshotRow).
              | Expected:
              |""".trimMargin() + _infoRedoSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingRedoSnapshot)
        }
        // segments expects twenty-two columns. The nullable ones are flagged false, and four
        // columns carry the default "0" written as SQL text.
        val _columnsSegments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSegments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSegments.put("startAt", TableInfo.Column("startAt", "INTEGER", true, 0, null, 1))
        _columnsSegments.put("endAt", TableInfo.Column("endAt", "INTEGER", true, 0, null, 1))
        _columnsSegments.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null, 1))
        _columnsSegments.put("path", TableInfo.Column("path", "TEXT", true, 0, null, 1))
        _columnsSegments.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, 1))
        _columnsSegments.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        // The fifth argument is the expected default. When it is non-null, Room checks the file's
        // default against it. A migration that adds attempts as NOT NULL without DEFAULT 0
        // produces a column with no default, and validation fails on this column.
        _columnsSegments.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", 1))
        _columnsSegments.put("nextRetryAt", TableInfo.Column("nextRetryAt", "INTEGER", false, 0, null, 1))
        _columnsSegments.put("error", TableInfo.Column("error", "TEXT", false, 0, null, 1))
        _columnsSegments.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0, null, 1))
        _columnsSegments.put("logId", TableInfo.Column("logId", "TEXT", false, 0, null, 1))
        _columnsSegments.put("sentMillis", TableInfo.Column("sentMillis", "INTEGER", true, 0, "0", 1))
        _columnsSegments.put("voiceprintProcessedAt", TableInfo.Column("voiceprintProcessedAt", "INTEGER", false, 0, null, 1))
        _columnsSegments.put("playbackMillis", TableInfo.Column("playbackMillis", "INTEGER", true, 0, "0", 1))
        _columnsSegments.put("firstFailedAt", TableInfo.Column("firstFailedAt", "INTEGER", false, 0, null, 1))
        _columnsSegments.put("asrSource", TableInfo.Column("asrSource", "TEXT", false, 0, null, 1))
        _columnsSegments.put("redoPending", TableInfo.Column("redoPending", "INTEGER", true, 0, "0", 1))
        _columnsSegments.put("separateSpeakers", TableInfo.Column("separateSpeakers", "INTEGER", false, 0, null, 1))
        _columnsSegments.put("importRecordId", TableInfo.Column("importRecordId", "INTEGER", false, 0, null, 1))
        _columnsSegments.put("importChannel", TableInfo.Column("importChannel", "INTEGER", false, 0, null, 1))
        _columnsSegments.put("speakerCount", TableInfo.Column("speakerCount", "INTEGER", false, 0, null, 1))
        val _foreignKeysSegments: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // The ForeignKey arguments are parent table, ON DELETE action, ON UPDATE action, child
        // columns and parent columns. SET NULL and NO ACTION must match the clause in the file, so
        // a migration that rebuilt segments with ON DELETE CASCADE instead would be rejected.
        _foreignKeysSegments.add(TableInfo.ForeignKey("import_records", "SET NULL", "NO ACTION", listOf("importRecordId"), listOf("id")))
        val _indicesSegments: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesSegments.add(TableInfo.Index("index_segments_startAt", false, listOf("startAt"), listOf("ASC")))
        // The second argument true marks path as unique, matching the UNIQUE INDEX that
        // createAllTables declares.
        _indicesSegments.add(TableInfo.Index("index_segments_path", true, listOf("path"), listOf("ASC")))
        _indicesSegments.add(TableInfo.Index("index_segments_importRecordId", false, listOf("importRecordId"), listOf("ASC")))
        val _infoSegments: TableInfo = TableInfo("segments", _columnsSegments, _foreignKeysSegments, _indicesSegments)
        val _existingSegments: TableInfo = TableInfo.read(connection, "segments")
        if (!_infoSegments.equals(_existingSegments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |segments(app.garvimex.data.SegmentEntity).
              | Expected:
              |""".trimMargin() + _infoSegments + """
              |
              | Found:
              |""".trimMargin() + _existingSegments)
        }
        // watchdog expects eight columns, where only id, at and type are NOT NULL, plus the single
        // ascending index on at.
        val _columnsWatchdog: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWatchdog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWatchdog.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsWatchdog.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsWatchdog.put("detail", TableInfo.Column("detail", "TEXT", false, 0, null, 1))
        _columnsWatchdog.put("batteryPercent", TableInfo.Column("batteryPercent", "INTEGER", false, 0, null, 1))
        _columnsWatchdog.put("charging", TableInfo.Column("charging", "INTEGER", false, 0, null, 1))
        _columnsWatchdog.put("gapStart", TableInfo.Column("gapStart", "INTEGER", false, 0, null, 1))
        _columnsWatchdog.put("gapEnd", TableInfo.Column("gapEnd", "INTEGER", false, 0, null, 1))
        val _foreignKeysWatchdog: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesWatchdog: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesWatchdog.add(TableInfo.Index("index_watchdog_at", false, listOf("at"), listOf("ASC")))
        val _infoWatchdog: TableInfo = TableInfo("watchdog", _columnsWatchdog, _foreignKeysWatchdog, _indicesWatchdog)
        val _existingWatchdog: TableInfo = TableInfo.read(connection, "watchdog")
        if (!_infoWatchdog.equals(_existingWatchdog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |watchdog(app.garvimex.data.EventEntity).
              | Expected:
              |""".trimMargin() + _infoWatchdog + """
              |
              | Found:
              |""".trimMargin() + _existingWatchdog)
        }
        // heartbeats expects all five columns NOT NULL, with no defaults, plus the index on at.
        val _columnsHeartbeats: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHeartbeats.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsHeartbeats.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsHeartbeats.put("intervalStart", TableInfo.Column("intervalStart", "INTEGER", true, 0, null, 1))
        _columnsHeartbeats.put("running", TableInfo.Column("running", "INTEGER", true, 0, null, 1))
        _columnsHeartbeats.put("session", TableInfo.Column("session", "TEXT", true, 0, null, 1))
        val _foreignKeysHeartbeats: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesHeartbeats: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesHeartbeats.add(TableInfo.Index("index_heartbeats_at", false, listOf("at"), listOf("ASC")))
        val _infoHeartbeats: TableInfo = TableInfo("heartbeats", _columnsHeartbeats, _foreignKeysHeartbeats, _indicesHeartbeats)
        val _existingHeartbeats: TableInfo = TableInfo.read(connection, "heartbeats")
        if (!_infoHeartbeats.equals(_existingHeartbeats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |heartbeats(app.garvimex.data.HeartbeatEntity).
              | Expected:
              |""".trimMargin() + _infoHeartbeats + """
              |
              | Found:
              |""".trimMargin() + _existingHeartbeats)
        }
        // battery expects percent and charging to be nullable, and the index on at.
        val _columnsBattery: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBattery.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsBattery.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsBattery.put("percent", TableInfo.Column("percent", "INTEGER", false, 0, null, 1))
        _columnsBattery.put("charging", TableInfo.Column("charging", "INTEGER", false, 0, null, 1))
        val _foreignKeysBattery: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesBattery: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesBattery.add(TableInfo.Index("index_battery_at", false, listOf("at"), listOf("ASC")))
        val _infoBattery: TableInfo = TableInfo("battery", _columnsBattery, _foreignKeysBattery, _indicesBattery)
        val _existingBattery: TableInfo = TableInfo.read(connection, "battery")
        if (!_infoBattery.equals(_existingBattery)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |battery(app.garvimex.data.BatteryEntity).
              | Expected:
              |""".trimMargin() + _infoBattery + """
              |
              | Found:
              |""".trimMargin() + _existingBattery)
        }
        // transcript_lines expects fifteen columns. speakerManual is the only column with a
        // default here.
        val _columnsTranscriptLines: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTranscriptLines.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTranscriptLines.put("segmentId", TableInfo.Column("segmentId", "INTEGER", true, 0, null, 1))
        _columnsTranscriptLines.put("startAt", TableInfo.Column("startAt", "INTEGER", true, 0, null, 1))
        _columnsTranscriptLines.put("endAt", TableInfo.Column("endAt", "INTEGER", true, 0, null, 1))
        _columnsTranscriptLines.put("text", TableInfo.Column("text", "TEXT", true, 0, null, 1))
        _columnsTranscriptLines.put("speakerTag", TableInfo.Column("speakerTag", "TEXT", false, 0, null, 1))
        _columnsTranscriptLines.put("speakerName", TableInfo.Column("speakerName", "TEXT", false, 0, null, 1))
        _columnsTranscriptLines.put("eventId", TableInfo.Column("eventId", "INTEGER", false, 0, null, 1))
        _columnsTranscriptLines.put("digestedAt", TableInfo.Column("digestedAt", "INTEGER", false, 0, null, 1))
        // speakerScore is expected as REAL. Types are compared by affinity, so a column declared
        // DOUBLE would still match, while one declared INTEGER would not.
        _columnsTranscriptLines.put("speakerScore", TableInfo.Column("speakerScore", "REAL", false, 0, null, 1))
        _columnsTranscriptLines.put("speakerPersonId", TableInfo.Column("speakerPersonId", "INTEGER", false, 0, null, 1))
        _columnsTranscriptLines.put("speakerManual", TableInfo.Column("speakerManual", "INTEGER", true, 0, "0", 1))
        _columnsTranscriptLines.put("voiceInputJson", TableInfo.Column("voiceInputJson", "TEXT", false, 0, null, 1))
        _columnsTranscriptLines.put("voiceInputPendingUntil", TableInfo.Column("voiceInputPendingUntil", "INTEGER", false, 0, null, 1))
        _columnsTranscriptLines.put("originalText", TableInfo.Column("originalText", "TEXT", false, 0, null, 1))
        val _foreignKeysTranscriptLines: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // transcript_lines expects CASCADE on delete from segments. A file where this key was
        // declared without an action would fail, even though the rows themselves are fine.
        _foreignKeysTranscriptLines.add(TableInfo.ForeignKey("segments", "CASCADE", "NO ACTION", listOf("segmentId"), listOf("id")))
        val _indicesTranscriptLines: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesTranscriptLines.add(TableInfo.Index("index_transcript_lines_segmentId", false, listOf("segmentId"), listOf("ASC")))
        _indicesTranscriptLines.add(TableInfo.Index("index_transcript_lines_eventId", false, listOf("eventId"), listOf("ASC")))
        val _infoTranscriptLines: TableInfo = TableInfo("transcript_lines", _columnsTranscriptLines, _foreignKeysTranscriptLines, _indicesTranscriptLines)
        val _existingTranscriptLines: TableInfo = TableInfo.read(connection, "transcript_lines")
        if (!_infoTranscriptLines.equals(_existingTranscriptLines)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |transcript_lines(app.garvimex.data.TranscriptLineEntity).
              | Expected:
              |""".trimMargin() + _infoTranscriptLines + """
              |
              | Found:
              |""".trimMargin() + _existingTranscriptLines)
        }
        // asr_usage expects day as a TEXT key at position 1 and sentMillis as required.
        val _columnsAsrUsage: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAsrUsage.put("day", TableInfo.Column("day", "TEXT", true, 1, null, 1))
        _columnsAsrUsage.put("sentMillis", TableInfo.Column("sentMillis", "INTEGER", true, 0, null, 1))
        val _foreignKeysAsrUsage: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesAsrUsage: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoAsrUsage: TableInfo = TableInfo("asr_usage", _columnsAsrUsage, _foreignKeysAsrUsage, _indicesAsrUsage)
        val _existingAsrUsage: TableInfo = TableInfo.read(connection, "asr_usage")
        if (!_infoAsrUsage.equals(_existingAsrUsage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |asr_usage(app.garvimex.data.AsrUsageEntity).
              | Expected:
              |""".trimMargin() + _infoAsrUsage + """
              |
              | Found:
              |""".trimMargin() + _existingAsrUsage)
        }
        // asr_attempts expects no foreign keys, so a file where segmentId had gained a reference
        // to segments would fail this check.
        val _columnsAsrAttempts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAsrAttempts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsAsrAttempts.put("segmentId", TableInfo.Column("segmentId", "INTEGER", false, 0, null, 1))
        _columnsAsrAttempts.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsAsrAttempts.put("result", TableInfo.Column("result", "TEXT", true, 0, null, 1))
        _columnsAsrAttempts.put("errorType", TableInfo.Column("errorType", "TEXT", false, 0, null, 1))
        _columnsAsrAttempts.put("elapsedMillis", TableInfo.Column("elapsedMillis", "INTEGER", true, 0, null, 1))
        _columnsAsrAttempts.put("sentMillis", TableInfo.Column("sentMillis", "INTEGER", true, 0, null, 1))
        _columnsAsrAttempts.put("logId", TableInfo.Column("logId", "TEXT", false, 0, null, 1))
        val _foreignKeysAsrAttempts: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesAsrAttempts: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoAsrAttempts: TableInfo = TableInfo("asr_attempts", _columnsAsrAttempts, _foreignKeysAsrAttempts, _indicesAsrAttempts)
        val _existingAsrAttempts: TableInfo = TableInfo.read(connection, "asr_attempts")
        if (!_infoAsrAttempts.equals(_existingAsrAttempts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |asr_attempts(app.garvimex.data.AsrAttemptEntity).
              | Expected:
              |""".trimMargin() + _infoAsrAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingAsrAttempts)
        }
        // memory_events expects twenty-three columns, two of them, deleted and starred, with the
        // default "0". It has one index, on startAt.
        val _columnsMemoryEvents: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMemoryEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMemoryEvents.put("startAt", TableInfo.Column("startAt", "INTEGER", true, 0, null, 1))
        _columnsMemoryEvents.put("endAt", TableInfo.Column("endAt", "INTEGER", true, 0, null, 1))
        _columnsMemoryEvents.put("scene", TableInfo.Column("scene", "TEXT", true, 0, null, 1))
        _columnsMemoryEvents.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsMemoryEvents.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, 1))
        _columnsMemoryEvents.put("pointsJson", TableInfo.Column("pointsJson", "TEXT", true, 0, null, 1))
        _columnsMemoryEvents.put("peopleJson", TableInfo.Column("peopleJson", "TEXT", true, 0, null, 1))
        _columnsMemoryEvents.put("place", TableInfo.Column("place", "TEXT", false, 0, null, 1))
        _columnsMemoryEvents.put("emotion", TableInfo.Column("emotion", "TEXT", false, 0, null, 1))
        _columnsMemoryEvents.put("intensity", TableInfo.Column("intensity", "INTEGER", false, 0, null, 1))
        _columnsMemoryEvents.put("important", TableInfo.Column("important", "INTEGER", true, 0, null, 1))
        _columnsMemoryEvents.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, "0", 1))
        _columnsMemoryEvents.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsMemoryEvents.put("model", TableInfo.Column("model", "TEXT", true, 0, null, 1))
        _columnsMemoryEvents.put("starred", TableInfo.Column("starred", "INTEGER", true, 0, "0", 1))
        _columnsMemoryEvents.put("starredAt", TableInfo.Column("starredAt", "INTEGER", false, 0, null, 1))
        _columnsMemoryEvents.put("editedAt", TableInfo.Column("editedAt", "INTEGER", false, 0, null, 1))
        _columnsMemoryEvents.put("originalTitle", TableInfo.Column("originalTitle", "TEXT", false, 0, null, 1))
        _columnsMemoryEvents.put("originalSummary", TableInfo.Column("originalSummary", "TEXT", false, 0, null, 1))
        _columnsMemoryEvents.put("originalPointsJson", TableInfo.Column("originalPointsJson", "TEXT", false, 0, null, 1))
        _columnsMemoryEvents.put("sourceKind", TableInfo.Column("sourceKind", "TEXT", false, 0, null, 1))
        _columnsMemoryEvents.put("sourcePath", TableInfo.Column("sourcePath", "TEXT", false, 0, null, 1))
        val _foreignKeysMemoryEvents: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesMemoryEvents: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesMemoryEvents.add(TableInfo.Index("index_memory_events_startAt", false, listOf("startAt"), listOf("ASC")))
        val _infoMemoryEvents: TableInfo = TableInfo("memory_events", _columnsMemoryEvents, _foreignKeysMemoryEvents, _indicesMemoryEvents)
        val _existingMemoryEvents: TableInfo = TableInfo.read(connection, "memory_events")
        if (!_infoMemoryEvents.equals(_existingMemoryEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memory_events(app.garvimex.data.MemoryEventEntity).
              | Expected:
              |""".trimMargin() + _infoMemoryEvents + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryEvents)
        }
        // memory_items expects twenty-five columns, one foreign key and three indexes.
        val _columnsMemoryItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMemoryItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMemoryItems.put("eventId", TableInfo.Column("eventId", "INTEGER", false, 0, null, 1))
        _columnsMemoryItems.put("category", TableInfo.Column("category", "TEXT", true, 0, null, 1))
        _columnsMemoryItems.put("kind", TableInfo.Column("kind", "TEXT", false, 0, null, 1))
        _columnsMemoryItems.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsMemoryItems.put("dueText", TableInfo.Column("dueText", "TEXT", false, 0, null, 1))
        _columnsMemoryItems.put("dueAt", TableInfo.Column("dueAt", "INTEGER", false, 0, null, 1))
        _columnsMemoryItems.put("who", TableInfo.Column("who", "TEXT", false, 0, null, 1))
        _columnsMemoryItems.put("lineId", TableInfo.Column("lineId", "INTEGER", false, 0, null, 1))
        _columnsMemoryItems.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsMemoryItems.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsMemoryItems.put("doneAt", TableInfo.Column("doneAt", "INTEGER", false, 0, null, 1))
        _columnsMemoryItems.put("statusChangedAt", TableInfo.Column("statusChangedAt", "INTEGER", false, 0, null, 1))
        _columnsMemoryItems.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", false, 0, null, 1))
        _columnsMemoryItems.put("mergedInto", TableInfo.Column("mergedInto", "INTEGER", false, 0, null, 1))
        _columnsMemoryItems.put("noMerge", TableInfo.Column("noMerge", "INTEGER", true, 0, "0", 1))
        _columnsMemoryItems.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, "0", 1))
        _columnsMemoryItems.put("editedAt", TableInfo.Column("editedAt", "INTEGER", false, 0, null, 1))
        _columnsMemoryItems.put("doneHintLineId", TableInfo.Column("doneHintLineId", "INTEGER", false, 0, null, 1))
        _columnsMemoryItems.put("doneHintAt", TableInfo.Column("doneHintAt", "INTEGER", false, 0, null, 1))
        // Text defaults keep their SQL quotes: the expected default is the four characters '[]',
        // matching DEFAULT '[]' in the CREATE statement.
        _columnsMemoryItems.put("dismissedDoneLinesJson", TableInfo.Column("dismissedDoneLinesJson", "TEXT", true, 0, "'[]'", 1))
        _columnsMemoryItems.put("reminderVersion", TableInfo.Column("reminderVersion", "INTEGER", true, 0, "0", 1))
        // origin's default is likewise compared as the quoted literal 'digest'.
        _columnsMemoryItems.put("origin", TableInfo.Column("origin", "TEXT", true, 0, "'digest'", 1))
        _columnsMemoryItems.put("sourceText", TableInfo.Column("sourceText", "TEXT", false, 0, null, 1))
        _columnsMemoryItems.put("strongReminder", TableInfo.Column("strongReminder", "INTEGER", true, 0, "0", 1))
        val _foreignKeysMemoryItems: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // eventId must reference memory_events.id with CASCADE on delete and NO ACTION on update.
        _foreignKeysMemoryItems.add(TableInfo.ForeignKey("memory_events", "CASCADE", "NO ACTION", listOf("eventId"), listOf("id")))
        val _indicesMemoryItems: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesMemoryItems.add(TableInfo.Index("index_memory_items_eventId", false, listOf("eventId"), listOf("ASC")))
        _indicesMemoryItems.add(TableInfo.Index("index_memory_items_status", false, listOf("status"), listOf("ASC")))
        _indicesMemoryItems.add(TableInfo.Index("index_memory_items_dueAt", false, listOf("dueAt"), listOf("ASC")))
        val _infoMemoryItems: TableInfo = TableInfo("memory_items", _columnsMemoryItems, _foreignKeysMemoryItems, _indicesMemoryItems)
        val _existingMemoryItems: TableInfo = TableInfo.read(connection, "memory_items")
        if (!_infoMemoryItems.equals(_existingMemoryItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memory_items(app.garvimex.data.MemoryItemEntity).
              | Expected:
              |""".trimMargin() + _infoMemoryItems + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryItems)
        }
        val _columnsLlmUsageV2: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The positions 1 and 2 on day and purpose encode PRIMARY KEY(`day`, `purpose`). A file
        // declaring the key as (purpose, day) would swap the positions and fail, even with
        // identical columns.
        _columnsLlmUsageV2.put("day", TableInfo.Column("day", "TEXT", true, 1, null, 1))
        _columnsLlmUsageV2.put("purpose", TableInfo.Column("purpose", "TEXT", true, 2, null, 1))
        _columnsLlmUsageV2.put("promptTokens", TableInfo.Column("promptTokens", "INTEGER", true, 0, null, 1))
        _columnsLlmUsageV2.put("completionTokens", TableInfo.Column("completionTokens", "INTEGER", true, 0, null, 1))
        _columnsLlmUsageV2.put("calls", TableInfo.Column("calls", "INTEGER", true, 0, null, 1))
        val _foreignKeysLlmUsageV2: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesLlmUsageV2: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoLlmUsageV2: TableInfo = TableInfo("llm_usage_v2", _columnsLlmUsageV2, _foreignKeysLlmUsageV2, _indicesLlmUsageV2)
        val _existingLlmUsageV2: TableInfo = TableInfo.read(connection, "llm_usage_v2")
        if (!_infoLlmUsageV2.equals(_existingLlmUsageV2)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |llm_usage_v2(app.garvimex.data.LlmUsageV2Entity).
              | Expected:
              |""".trimMargin() + _infoLlmUsageV2 + """
              |
              | Found:
              |""".trimMargin() + _existingLlmUsageV2)
        }
        // app_power expects capacityMah as REAL and charging as the only nullable column, plus the
        // index on at.
        val _columnsAppPower: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAppPower.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsAppPower.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsAppPower.put("elapsedMs", TableInfo.Column("elapsedMs", "INTEGER", true, 0, null, 1))
        _columnsAppPower.put("session", TableInfo.Column("session", "TEXT", true, 0, null, 1))
        _columnsAppPower.put("cpuMs", TableInfo.Column("cpuMs", "INTEGER", true, 0, null, 1))
        _columnsAppPower.put("txBytes", TableInfo.Column("txBytes", "INTEGER", true, 0, null, 1))
        _columnsAppPower.put("rxBytes", TableInfo.Column("rxBytes", "INTEGER", true, 0, null, 1))
        _columnsAppPower.put("micMs", TableInfo.Column("micMs", "INTEGER", true, 0, null, 1))
        _columnsAppPower.put("charging", TableInfo.Column("charging", "INTEGER", false, 0, null, 1))
        _columnsAppPower.put("chargeEpoch", TableInfo.Column("chargeEpoch", "INTEGER", true, 0, null, 1))
        _columnsAppPower.put("capacityMah", TableInfo.Column("capacityMah", "REAL", true, 0, null, 1))
        val _foreignKeysAppPower: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesAppPower: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesAppPower.add(TableInfo.Index("index_app_power_at", false, listOf("at"), listOf("ASC")))
        val _infoAppPower: TableInfo = TableInfo("app_power", _columnsAppPower, _foreignKeysAppPower, _indicesAppPower)
        val _existingAppPower: TableInfo = TableInfo.read(connection, "app_power")
        if (!_infoAppPower.equals(_existingAppPower)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_power(app.garvimex.data.AppPowerEntity).
              | Expected:
              |""".trimMargin() + _infoAppPower + """
              |
              | Found:
              |""".trimMargin() + _existingAppPower)
        }
        // voiceprint_samples expects nine columns and no foreign keys.
        val _columnsVoiceprintSamples: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsVoiceprintSamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsVoiceprintSamples.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
        _columnsVoiceprintSamples.put("sourceLineId", TableInfo.Column("sourceLineId", "INTEGER", false, 0, null, 1))
        _columnsVoiceprintSamples.put("segmentId", TableInfo.Column("segmentId", "INTEGER", false, 0, null, 1))
        _columnsVoiceprintSamples.put("groupKey", TableInfo.Column("groupKey", "TEXT", false, 0, null, 1))
        _columnsVoiceprintSamples.put("vector", TableInfo.Column("vector", "BLOB", true, 0, null, 1))
        _columnsVoiceprintSamples.put("durationMillis", TableInfo.Column("durationMillis", "INTEGER", true, 0, null, 1))
        _columnsVoiceprintSamples.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        // personId is expected to be NOT NULL with default "0", so a file whose personId allowed
        // NULL would be rejected.
        _columnsVoiceprintSamples.put("personId", TableInfo.Column("personId", "INTEGER", true, 0, "0", 1))
        val _foreignKeysVoiceprintSamples: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesVoiceprintSamples: MutableSet<TableInfo.Index> = LinkedHashSet()
        // A two-column unique index is compared in column order with one sort order per column. An
        // index on (groupKey, segmentId) would therefore not match.
        _indicesVoiceprintSamples.add(TableInfo.Index("index_voiceprint_samples_segmentId_groupKey", true, listOf("segmentId", "groupKey"), listOf("ASC", "ASC")))
        val _infoVoiceprintSamples: TableInfo = TableInfo("voiceprint_samples", _columnsVoiceprintSamples, _foreignKeysVoiceprintSamples, _indicesVoiceprintSamples)
        val _existingVoiceprintSamples: TableInfo = TableInfo.read(connection, "voiceprint_samples")
        if (!_infoVoiceprintSamples.equals(_existingVoiceprintSamples)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |voiceprint_samples(app.garvimex.data.VoiceprintSampleEntity).
              | Expected:
              |""".trimMargin() + _infoVoiceprintSamples + """
              |
              | Found:
              |""".trimMargin() + _existingVoiceprintSamples)
        }
        val _columnsVoiceprintExclusions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // voiceprint_exclusions expects segmentId at key position 1 and groupKey at position 2,
        // both NOT NULL.
        _columnsVoiceprintExclusions.put("segmentId", TableInfo.Column("segmentId", "INTEGER", true, 1, null, 1))
        _columnsVoiceprintExclusions.put("groupKey", TableInfo.Column("groupKey", "TEXT", true, 2, null, 1))
        _columnsVoiceprintExclusions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysVoiceprintExclusions: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesVoiceprintExclusions: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoVoiceprintExclusions: TableInfo = TableInfo("voiceprint_exclusions", _columnsVoiceprintExclusions, _foreignKeysVoiceprintExclusions, _indicesVoiceprintExclusions)
        val _existingVoiceprintExclusions: TableInfo = TableInfo.read(connection, "voiceprint_exclusions")
        if (!_infoVoiceprintExclusions.equals(_existingVoiceprintExclusions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |voiceprint_exclusions(app.garvimex.data.VoiceprintExclusionEntity).
              | Expected:
              |""".trimMargin() + _infoVoiceprintExclusions + """
              |
              | Found:
              |""".trimMargin() + _existingVoiceprintExclusions)
        }
        val _columnsVoiceprintPeople: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsVoiceprintPeople.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsVoiceprintPeople.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsVoiceprintPeople.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysVoiceprintPeople: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesVoiceprintPeople: MutableSet<TableInfo.Index> = LinkedHashSet()
        // voiceprint_people expects a unique index on name, so losing UNIQUE in a migration would
        // fail here.
        _indicesVoiceprintPeople.add(TableInfo.Index("index_voiceprint_people_name", true, listOf("name"), listOf("ASC")))
        val _infoVoiceprintPeople: TableInfo = TableInfo("voiceprint_people", _columnsVoiceprintPeople, _foreignKeysVoiceprintPeople, _indicesVoiceprintPeople)
        val _existingVoiceprintPeople: TableInfo = TableInfo.read(connection, "voiceprint_people")
        if (!_infoVoiceprintPeople.equals(_existingVoiceprintPeople)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |voiceprint_people(app.garvimex.data.VoiceprintPersonEntity).
              | Expected:
              |""".trimMargin() + _infoVoiceprintPeople + """
              |
              | Found:
              |""".trimMargin() + _existingVoiceprintPeople)
        }
        // ask_conversations expects three required columns and nothing else.
        val _columnsAskConversations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAskConversations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsAskConversations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsAskConversations.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        val _foreignKeysAskConversations: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesAskConversations: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoAskConversations: TableInfo = TableInfo("ask_conversations", _columnsAskConversations, _foreignKeysAskConversations, _indicesAskConversations)
        val _existingAskConversations: TableInfo = TableInfo.read(connection, "ask_conversations")
        if (!_infoAskConversations.equals(_existingAskConversations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ask_conversations(app.garvimex.data.AskConversationEntity).
              | Expected:
              |""".trimMargin() + _infoAskConversations + """
              |
              | Found:
              |""".trimMargin() + _existingAskConversations)
        }
        val _columnsAskMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAskMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsAskMessages.put("conversationId", TableInfo.Column("conversationId", "INTEGER", true, 0, null, 1))
        _columnsAskMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, 1))
        _columnsAskMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, 1))
        _columnsAskMessages.put("sourcesJson", TableInfo.Column("sourcesJson", "TEXT", true, 0, null, 1))
        _columnsAskMessages.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsAskMessages.put("error", TableInfo.Column("error", "TEXT", false, 0, null, 1))
        _columnsAskMessages.put("actionJson", TableInfo.Column("actionJson", "TEXT", false, 0, null, 1))
        val _foreignKeysAskMessages: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // conversationId must reference ask_conversations.id with CASCADE on delete, matching the
        // clause in createAllTables.
        _foreignKeysAskMessages.add(TableInfo.ForeignKey("ask_conversations", "CASCADE", "NO ACTION", listOf("conversationId"), listOf("id")))
        val _indicesAskMessages: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesAskMessages.add(TableInfo.Index("index_ask_messages_conversationId", false, listOf("conversationId"), listOf("ASC")))
        val _infoAskMessages: TableInfo = TableInfo("ask_messages", _columnsAskMessages, _foreignKeysAskMessages, _indicesAskMessages)
        val _existingAskMessages: TableInfo = TableInfo.read(connection, "ask_messages")
        if (!_infoAskMessages.equals(_existingAskMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ask_messages(app.garvimex.data.AskMessageEntity).
              | Expected:
              |""".trimMargin() + _infoAskMessages + """
              |
              | Found:
              |""".trimMargin() + _existingAskMessages)
        }
        val _columnsReviews: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReviews.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsReviews.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsReviews.put("startDate", TableInfo.Column("startDate", "TEXT", true, 0, null, 1))
        _columnsReviews.put("endDate", TableInfo.Column("endDate", "TEXT", true, 0, null, 1))
        _columnsReviews.put("brief", TableInfo.Column("brief", "TEXT", true, 0, null, 1))
        _columnsReviews.put("sectionsJson", TableInfo.Column("sectionsJson", "TEXT", true, 0, null, 1))
        _columnsReviews.put("generatedAt", TableInfo.Column("generatedAt", "INTEGER", true, 0, null, 1))
        _columnsReviews.put("model", TableInfo.Column("model", "TEXT", true, 0, null, 1))
        val _foreignKeysReviews: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesReviews: MutableSet<TableInfo.Index> = LinkedHashSet()
        // reviews expects a unique index over three columns, in the order type, startDate,
        // endDate.
        _indicesReviews.add(TableInfo.Index("index_reviews_type_startDate_endDate", true, listOf("type", "startDate", "endDate"), listOf("ASC", "ASC", "ASC")))
        val _infoReviews: TableInfo = TableInfo("reviews", _columnsReviews, _foreignKeysReviews, _indicesReviews)
        val _existingReviews: TableInfo = TableInfo.read(connection, "reviews")
        if (!_infoReviews.equals(_existingReviews)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |reviews(app.garvimex.data.ReviewEntity).
              | Expected:
              |""".trimMargin() + _infoReviews + """
              |
              | Found:
              |""".trimMargin() + _existingReviews)
        }
        // FTS tables are compared with FtsTableInfo, which holds a column name set and the
        // creation SQL in place of column types, keys and indices.
        val _columnsLinesFtsExpected: MutableSet<String> = LinkedHashSet()
        _columnsLinesFtsExpected.add("text")
        // Besides the name, the expected info keeps the exact creation SQL, from which
        // FtsTableInfo takes the FTS options to compare. Changing the tokenizer or module in
        // createAllTables therefore also requires the same text here.
        val _infoLinesFtsExpected: FtsTableInfo = FtsTableInfo("lines_fts", _columnsLinesFtsExpected, "CREATE VIRTUAL TABLE IF NOT EXISTS `lines_fts` USING FTS4(`text` TEXT NOT NULL)")
        val _infoLinesFtsFound: FtsTableInfo = FtsTableInfo.read(connection, "lines_fts")
        if (!_infoLinesFtsExpected.equals(_infoLinesFtsFound)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |lines_fts(app.garvimex.search.LineFts).
              | Expected:
              |""".trimMargin() + _infoLinesFtsExpected + """
              |
              | Found:
              |""".trimMargin() + _infoLinesFtsFound)
        }
        // events_fts expects exactly the columns title, summary and points. Adding or renaming one
        // in the file without updating this set fails validation.
        val _columnsEventsFtsExpected: MutableSet<String> = LinkedHashSet()
        _columnsEventsFtsExpected.add("title")
        _columnsEventsFtsExpected.add("summary")
        _columnsEventsFtsExpected.add("points")
        val _infoEventsFtsExpected: FtsTableInfo = FtsTableInfo("events_fts", _columnsEventsFtsExpected, "CREATE VIRTUAL TABLE IF NOT EXISTS `events_fts` USING FTS4(`title` TEXT NOT NULL, `summary` TEXT NOT NULL, `points` TEXT NOT NULL)")
        val _infoEventsFtsFound: FtsTableInfo = FtsTableInfo.read(connection, "events_fts")
        if (!_infoEventsFtsExpected.equals(_infoEventsFtsFound)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |events_fts(app.garvimex.search.EventFts).
              | Expected:
              |""".trimMargin() + _infoEventsFtsExpected + """
              |
              | Found:
              |""".trimMargin() + _infoEventsFtsFound)
        }
        // items_fts expects a single content column.
        val _columnsItemsFtsExpected: MutableSet<String> = LinkedHashSet()
        _columnsItemsFtsExpected.add("content")
        val _infoItemsFtsExpected: FtsTableInfo = FtsTableInfo("items_fts", _columnsItemsFtsExpected, "CREATE VIRTUAL TABLE IF NOT EXISTS `items_fts` USING FTS4(`content` TEXT NOT NULL)")
        val _infoItemsFtsFound: FtsTableInfo = FtsTableInfo.read(connection, "items_fts")
        if (!_infoItemsFtsExpected.equals(_infoItemsFtsFound)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |items_fts(app.garvimex.search.ItemFts).
              | Expected:
              |""".trimMargin() + _infoItemsFtsExpected + """
              |
              | Found:
              |""".trimMargin() + _infoItemsFtsFound)
        }
        // embeddings expects the composite key kind at position 1 and refId at position 2.
        val _columnsEmbeddings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEmbeddings.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null, 1))
        _columnsEmbeddings.put("refId", TableInfo.Column("refId", "INTEGER", true, 2, null, 1))
        _columnsEmbeddings.put("model", TableInfo.Column("model", "TEXT", true, 0, null, 1))
        _columnsEmbeddings.put("dim", TableInfo.Column("dim", "INTEGER", true, 0, null, 1))
        _columnsEmbeddings.put("vector", TableInfo.Column("vector", "BLOB", true, 0, null, 1))
        _columnsEmbeddings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysEmbeddings: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesEmbeddings: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoEmbeddings: TableInfo = TableInfo("embeddings", _columnsEmbeddings, _foreignKeysEmbeddings, _indicesEmbeddings)
        val _existingEmbeddings: TableInfo = TableInfo.read(connection, "embeddings")
        if (!_infoEmbeddings.equals(_existingEmbeddings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |embeddings(app.garvimex.search.EmbeddingEntity).
              | Expected:
              |""".trimMargin() + _infoEmbeddings + """
              |
              | Found:
              |""".trimMargin() + _existingEmbeddings)
        }
        // digest_pending expects a TEXT key in id, with thingRevision as the only nullable column.
        val _columnsDigestPending: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDigestPending.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsDigestPending.put("lineIds", TableInfo.Column("lineIds", "TEXT", true, 0, null, 1))
        _columnsDigestPending.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsDigestPending.put("day", TableInfo.Column("day", "TEXT", true, 0, null, 1))
        _columnsDigestPending.put("promptTokens", TableInfo.Column("promptTokens", "INTEGER", true, 0, null, 1))
        _columnsDigestPending.put("completionTokens", TableInfo.Column("completionTokens", "INTEGER", true, 0, null, 1))
        _columnsDigestPending.put("thingRevision", TableInfo.Column("thingRevision", "INTEGER", false, 0, null, 1))
        val _foreignKeysDigestPending: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesDigestPending: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoDigestPending: TableInfo = TableInfo("digest_pending", _columnsDigestPending, _foreignKeysDigestPending, _indicesDigestPending)
        val _existingDigestPending: TableInfo = TableInfo.read(connection, "digest_pending")
        if (!_infoDigestPending.equals(_existingDigestPending)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |digest_pending(app.garvimex.data.PendingDigest).
              | Expected:
              |""".trimMargin() + _infoDigestPending + """
              |
              | Found:
              |""".trimMargin() + _existingDigestPending)
        }
        // env_sounds expects segmentId as both key position 1 and the child column of a CASCADE
        // foreign key to segments.
        val _columnsEnvSounds: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEnvSounds.put("segmentId", TableInfo.Column("segmentId", "INTEGER", true, 1, null, 1))
        _columnsEnvSounds.put("startAt", TableInfo.Column("startAt", "INTEGER", true, 0, null, 1))
        _columnsEnvSounds.put("endAt", TableInfo.Column("endAt", "INTEGER", true, 0, null, 1))
        _columnsEnvSounds.put("path", TableInfo.Column("path", "TEXT", true, 0, null, 1))
        _columnsEnvSounds.put("verdict", TableInfo.Column("verdict", "TEXT", true, 0, null, 1))
        _columnsEnvSounds.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null, 1))
        _columnsEnvSounds.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, 1))
        _columnsEnvSounds.put("sounds", TableInfo.Column("sounds", "TEXT", true, 0, null, 1))
        _columnsEnvSounds.put("scores", TableInfo.Column("scores", "TEXT", true, 0, null, 1))
        _columnsEnvSounds.put("skipped", TableInfo.Column("skipped", "INTEGER", true, 0, null, 1))
        _columnsEnvSounds.put("markMedia", TableInfo.Column("markMedia", "INTEGER", true, 0, null, 1))
        _columnsEnvSounds.put("restored", TableInfo.Column("restored", "INTEGER", true, 0, null, 1))
        _columnsEnvSounds.put("reportedWrong", TableInfo.Column("reportedWrong", "INTEGER", true, 0, null, 1))
        _columnsEnvSounds.put("elapsedMs", TableInfo.Column("elapsedMs", "INTEGER", true, 0, null, 1))
        val _foreignKeysEnvSounds: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        _foreignKeysEnvSounds.add(TableInfo.ForeignKey("segments", "CASCADE", "NO ACTION", listOf("segmentId"), listOf("id")))
        val _indicesEnvSounds: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesEnvSounds.add(TableInfo.Index("index_env_sounds_startAt", false, listOf("startAt"), listOf("ASC")))
        val _infoEnvSounds: TableInfo = TableInfo("env_sounds", _columnsEnvSounds, _foreignKeysEnvSounds, _indicesEnvSounds)
        val _existingEnvSounds: TableInfo = TableInfo.read(connection, "env_sounds")
        if (!_infoEnvSounds.equals(_existingEnvSounds)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |env_sounds(app.garvimex.envsound.EnvSoundRow).
              | Expected:
              |""".trimMargin() + _infoEnvSounds + """
              |
              | Found:
              |""".trimMargin() + _existingEnvSounds)
        }
        // skill_cards expects eighteen columns, with endAt and deletedAt nullable, and two
        // indexes.
        val _columnsSkillCards: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSkillCards.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSkillCards.put("skillId", TableInfo.Column("skillId", "TEXT", true, 0, null, 1))
        _columnsSkillCards.put("skillVersion", TableInfo.Column("skillVersion", "INTEGER", true, 0, null, 1))
        _columnsSkillCards.put("skillName", TableInfo.Column("skillName", "TEXT", true, 0, null, 1))
        _columnsSkillCards.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null, 1))
        _columnsSkillCards.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, 1))
        _columnsSkillCards.put("entity", TableInfo.Column("entity", "TEXT", true, 0, null, 1))
        _columnsSkillCards.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsSkillCards.put("endAt", TableInfo.Column("endAt", "INTEGER", false, 0, null, 1))
        _columnsSkillCards.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsSkillCards.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, 1))
        _columnsSkillCards.put("fieldsJson", TableInfo.Column("fieldsJson", "TEXT", true, 0, null, 1))
        _columnsSkillCards.put("valuesJson", TableInfo.Column("valuesJson", "TEXT", true, 0, null, 1))
        _columnsSkillCards.put("evidenceJson", TableInfo.Column("evidenceJson", "TEXT", true, 0, null, 1))
        _columnsSkillCards.put("generatedAt", TableInfo.Column("generatedAt", "INTEGER", true, 0, null, 1))
        _columnsSkillCards.put("manual", TableInfo.Column("manual", "INTEGER", true, 0, null, 1))
        _columnsSkillCards.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, 1))
        _columnsSkillCards.put("aliasesJson", TableInfo.Column("aliasesJson", "TEXT", true, 0, null, 1))
        val _foreignKeysSkillCards: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSkillCards: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesSkillCards.add(TableInfo.Index("index_skill_cards_date", false, listOf("date"), listOf("ASC")))
        _indicesSkillCards.add(TableInfo.Index("index_skill_cards_skillId_date", false, listOf("skillId", "date"), listOf("ASC", "ASC")))
        val _infoSkillCards: TableInfo = TableInfo("skill_cards", _columnsSkillCards, _foreignKeysSkillCards, _indicesSkillCards)
        val _existingSkillCards: TableInfo = TableInfo.read(connection, "skill_cards")
        if (!_infoSkillCards.equals(_existingSkillCards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |skill_cards(app.garvimex.skills.SkillCardRow).
              | Expected:
              |""".trimMargin() + _infoSkillCards + """
              |
              | Found:
              |""".trimMargin() + _existingSkillCards)
        }
        // skill_runs expects ten required columns and one two-column index led by skillId.
        val _columnsSkillRuns: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSkillRuns.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSkillRuns.put("skillId", TableInfo.Column("skillId", "TEXT", true, 0, null, 1))
        _columnsSkillRuns.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, 1))
        _columnsSkillRuns.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsSkillRuns.put("ok", TableInfo.Column("ok", "INTEGER", true, 0, null, 1))
        _columnsSkillRuns.put("result", TableInfo.Column("result", "TEXT", true, 0, null, 1))
        _columnsSkillRuns.put("tokens", TableInfo.Column("tokens", "INTEGER", true, 0, null, 1))
        _columnsSkillRuns.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsSkillRuns.put("retryable", TableInfo.Column("retryable", "INTEGER", true, 0, null, 1))
        _columnsSkillRuns.put("purpose", TableInfo.Column("purpose", "TEXT", true, 0, null, 1))
        val _foreignKeysSkillRuns: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSkillRuns: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesSkillRuns.add(TableInfo.Index("index_skill_runs_skillId_date", false, listOf("skillId", "date"), listOf("ASC", "ASC")))
        val _infoSkillRuns: TableInfo = TableInfo("skill_runs", _columnsSkillRuns, _foreignKeysSkillRuns, _indicesSkillRuns)
        val _existingSkillRuns: TableInfo = TableInfo.read(connection, "skill_runs")
        if (!_infoSkillRuns.equals(_existingSkillRuns)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |skill_runs(app.garvimex.skills.SkillRunRow).
              | Expected:
              |""".trimMargin() + _infoSkillRuns + """
              |
              | Found:
              |""".trimMargin() + _existingSkillRuns)
        }
        // recurring_rules expects thirteen columns, with note, monthDay, endEpochDay and maxCount
        // nullable, and an index on enabled.
        val _columnsRecurringRules: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecurringRules.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRecurringRules.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsRecurringRules.put("note", TableInfo.Column("note", "TEXT", false, 0, null, 1))
        _columnsRecurringRules.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsRecurringRules.put("weekdays", TableInfo.Column("weekdays", "TEXT", true, 0, null, 1))
        _columnsRecurringRules.put("monthDay", TableInfo.Column("monthDay", "INTEGER", false, 0, null, 1))
        _columnsRecurringRules.put("timeMinutes", TableInfo.Column("timeMinutes", "INTEGER", true, 0, null, 1))
        _columnsRecurringRules.put("startEpochDay", TableInfo.Column("startEpochDay", "INTEGER", true, 0, null, 1))
        _columnsRecurringRules.put("endType", TableInfo.Column("endType", "TEXT", true, 0, null, 1))
        _columnsRecurringRules.put("endEpochDay", TableInfo.Column("endEpochDay", "INTEGER", false, 0, null, 1))
        _columnsRecurringRules.put("maxCount", TableInfo.Column("maxCount", "INTEGER", false, 0, null, 1))
        _columnsRecurringRules.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, 1))
        _columnsRecurringRules.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysRecurringRules: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesRecurringRules: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesRecurringRules.add(TableInfo.Index("index_recurring_rules_enabled", false, listOf("enabled"), listOf("ASC")))
        val _infoRecurringRules: TableInfo = TableInfo("recurring_rules", _columnsRecurringRules, _foreignKeysRecurringRules, _indicesRecurringRules)
        val _existingRecurringRules: TableInfo = TableInfo.read(connection, "recurring_rules")
        if (!_infoRecurringRules.equals(_existingRecurringRules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recurring_rules(app.garvimex.data.RecurrenceRuleRow).
              | Expected:
              |""".trimMargin() + _infoRecurringRules + """
              |
              | Found:
              |""".trimMargin() + _existingRecurringRules)
        }
        // recurring_exceptions expects ruleId and epochDay at key positions 1 and 2, and no
        // foreign keys.
        val _columnsRecurringExceptions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecurringExceptions.put("ruleId", TableInfo.Column("ruleId", "INTEGER", true, 1, null, 1))
        _columnsRecurringExceptions.put("epochDay", TableInfo.Column("epochDay", "INTEGER", true, 2, null, 1))
        _columnsRecurringExceptions.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsRecurringExceptions.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        val _foreignKeysRecurringExceptions: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesRecurringExceptions: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoRecurringExceptions: TableInfo = TableInfo("recurring_exceptions", _columnsRecurringExceptions, _foreignKeysRecurringExceptions, _indicesRecurringExceptions)
        val _existingRecurringExceptions: TableInfo = TableInfo.read(connection, "recurring_exceptions")
        if (!_infoRecurringExceptions.equals(_existingRecurringExceptions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recurring_exceptions(app.garvimex.data.RecurrenceExceptionRow).
              | Expected:
              |""".trimMargin() + _infoRecurringExceptions + """
              |
              | Found:
              |""".trimMargin() + _existingRecurringExceptions)
        }
        // This line is reached only if every listed table matched, so the file is accepted with no
        // message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // Nothing extra runs after the tables are first created, and nothing extra runs after
      // migrations in onPostMigrate.
      override fun onCreate(connection: SQLiteConnection) {
      }

      override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that reports which tables changed so that observers of those tables can
   * react.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf<String, String>()
    // Triggers cannot be attached to SQLite virtual tables. Each FTS table is therefore mapped to
    // its _content shadow table, and writes to that shadow table count as changes to the FTS
    // table.
    _shadowTablesMap.put("lines_fts", "lines_fts_content")
    _shadowTablesMap.put("events_fts", "events_fts_content")
    _shadowTablesMap.put("items_fts", "items_fts_content")
    // No database views are declared, so the view map stays empty.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf<String, Set<String>>()
    // Lists every entity table, including the three FTS tables. A table left out of this list
    // cannot be observed through the tracker.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "privacy_file_cleanup", "things", "thing_records", "thing_watch_state", "import_records", "redo_snapshot", "segments", "watchdog", "heartbeats", "battery", "transcript_lines", "asr_usage", "asr_attempts", "memory_events", "memory_items", "llm_usage_v2", "app_power", "voiceprint_samples", "voiceprint_exclusions", "voiceprint_people", "ask_conversations", "ask_messages", "reviews", "lines_fts", "events_fts", "items_fts", "embeddings", "digest_pending", "env_sounds", "skill_cards", "skill_runs", "recurring_rules", "recurring_exceptions")
  }

  /**
   * Deletes the rows of every entity table while keeping the schema.
   */
  public override fun clearAllTables() {
    // The leading true tells performClear that the schema declares foreign keys. The list names
    // the same tables as the tracker and dropAllTables, and room_master_table is not among them,
    // so the identity hash survives a clear.
    super.performClear(true, "privacy_file_cleanup", "things", "thing_records", "thing_watch_state", "import_records", "redo_snapshot", "segments", "watchdog", "heartbeats", "battery", "transcript_lines", "asr_usage", "asr_attempts", "memory_events", "memory_items", "llm_usage_v2", "app_power", "voiceprint_samples", "voiceprint_exclusions", "voiceprint_people", "ask_conversations", "ask_messages", "reviews", "lines_fts", "events_fts", "items_fts", "embeddings", "digest_pending", "env_sounds", "skill_cards", "skill_runs", "recurring_rules", "recurring_exceptions")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares it needs, which
   * Room uses to check that the matching converters were provided. All fifteen DAOs appear here.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf<KClass<*>, List<KClass<*>>>()
    _typeConvertersMap.put(ImportRecordDao::class, ImportRecordDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ThingDao::class, ThingDao_Impl.getRequiredConverters())
    // RedoDao_Impl, RecurrenceDao_Impl and ReviewDao_Impl expose the same list as a property
    // instead of a getter call.
    _typeConvertersMap.put(RedoDao::class, RedoDao_Impl.requiredConverters)
    _typeConvertersMap.put(EnvSoundDao::class, EnvSoundDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PushDao::class, PushDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PrivacyDao::class, PrivacyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CaptureDao::class, CaptureDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VoiceInputDao::class, VoiceInputDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TranscribeDao::class, TranscribeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecurrenceDao::class, RecurrenceDao_Impl.requiredConverters)
    _typeConvertersMap.put(VoiceprintDao::class, VoiceprintDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AskDao::class, AskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReviewDao::class, ReviewDao_Impl.requiredConverters)
    _typeConvertersMap.put(SkillDao::class, SkillDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes are required from the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class adds no automatic migrations. Any step between schema
   * versions has to come from elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns its lazily built DAO. Repeated calls return the same instance.
   */
  public override fun imports(): ImportRecordDao = _importRecordDao.value

  /**
   * things, redoData and push are internal, matching their declarations, so they cannot be reached
   * from outside the module.
   */
  internal override fun things(): ThingDao = _thingDao.value

  internal override fun redoData(): RedoDao = _redoDao.value

  public override fun envSound(): EnvSoundDao = _envSoundDao.value

  internal override fun push(): PushDao = _pushDao.value

  public override fun privacy(): PrivacyDao = _privacyDao.value

  public override fun capture(): CaptureDao = _captureDao.value

  public override fun voiceInput(): VoiceInputDao = _voiceInputDao.value

  public override fun transcribe(): TranscribeDao = _transcribeDao.value

  public override fun memory(): MemoryDao = _memoryDao.value

  public override fun recurrence(): RecurrenceDao = _recurrenceDao.value

  public override fun voiceprint(): VoiceprintDao = _voiceprintDao.value

  public override fun ask(): AskDao = _askDao.value

  public override fun review(): ReviewDao = _reviewDao.value

  /**
   * skills returns the SkillDao instance shared by every caller, like the other accessors.
   */
  public override fun skills(): SkillDao = _skillDao.value
}
