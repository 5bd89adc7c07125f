/*
 * Defines the app's Room database, which holds recordings, transcripts, memories, voiceprints,
 * Q&A, reviews, skills, imports and recurring rules, and hands out the DAOs that read and write
 * them. The schema is now at version 31, and thirty migration objects each carry it one step from
 * version N to N+1 using raw SQL. Several steps also call out to SearchIndex, ImportRecordSchema,
 * ThingSchema and PendingDigestSchema, which set up structures through SQL outside Room's entity
 * model. open() wires all the migrations and those helpers' callbacks into one builder, so any
 * older file is upgraded step by step before the first DAO call touches it.
 */
package app.garvimex.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import app.garvimex.envsound.EnvSoundDao
import app.garvimex.importer.ImportRecordDao
import app.garvimex.importer.ImportRecordSchema
import app.garvimex.push.PushDao
import app.garvimex.redo.RedoDao
import app.garvimex.search.EmbeddingEntity
import app.garvimex.search.SearchIndex
import app.garvimex.skills.SkillCardRow
import app.garvimex.skills.SkillDao
import app.garvimex.skills.SkillRunRow
import app.garvimex.things.ThingDao
import app.garvimex.things.ThingSchema

/**
 * Room creates, and checks after each upgrade, only the tables of the classes listed here. Tables
 * built only by raw SQL in the migrations or in the helper schemas are outside that check, so
 * their column names and types must be kept in step by hand. With exportSchema = true Room writes
 * a JSON schema for each version, which is where the expected shape of a version can be compared
 * against these migrations.
 */
@Database(
    entities = [
        SegmentEntity::class,
        EventEntity::class,
        PrivacyFileCleanup::class,
        AsrUsageEntity::class,
        AsrAttemptEntity::class,
        TranscriptLineEntity::class,
        MemoryEventEntity::class,
        MemoryItemEntity::class,
        LlmUsageV2Entity::class,
        AppPowerEntity::class,
        VoiceprintSampleEntity::class,
        VoiceprintExclusionEntity::class,
        VoiceprintPersonEntity::class,
        AskConversationEntity::class,
        AskMessageEntity::class,
        ReviewEntity::class,
        EmbeddingEntity::class,
        SkillCardRow::class,
        SkillRunRow::class,
        RecurrenceRuleRow::class,
        RecurrenceExceptionRow::class,
    ],
    version = CaptureDatabase.VERSION,
    exportSchema = true,
)
/**
 * The converters apply database-wide, so every entity and DAO here can use the time types
 * TimeConverters handles without declaring converters of its own.
 */
@TypeConverters(TimeConverters::class)
abstract class CaptureDatabase : RoomDatabase() {
    /**
     * Room generates each DAO accessor, and all of them share this database's connection and
     * transactions; push, things and redoData are internal, so only this module can reach them.
     */
    internal abstract fun push(): PushDao
    abstract fun capture(): CaptureDao
    abstract fun transcribe(): TranscribeDao
    abstract fun memory(): MemoryDao
    abstract fun privacy(): PrivacyDao
    abstract fun voiceprint(): VoiceprintDao
    abstract fun review(): ReviewDao
    abstract fun ask(): AskDao
    abstract fun voiceInput(): VoiceInputDao
    abstract fun skills(): SkillDao
    abstract fun recurrence(): RecurrenceDao
    abstract fun imports(): ImportRecordDao
    internal abstract fun things(): ThingDao
    internal abstract fun redoData(): RedoDao
    abstract fun envSound(): EnvSoundDao

    companion object {
        /**
         * Must equal the target version of the last migration in MIGRATIONS. Raising it without
         * adding a matching N to N+1 step leaves Room with no upgrade path, and because open()
         * sets no destructive fallback, opening an older file then fails instead of wiping it.
         */
        const val VERSION = 31

        /**
         * Adds retry bookkeeping to segments and creates the transcript, daily usage and attempt
         * tables. SQLite rejects ADD COLUMN ... NOT NULL without a default, which is why attempts
         * and sentMillis carry DEFAULT 0 while the other new columns stay nullable.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 转写重试需要的字段迁移
                db.execSQL("ALTER TABLE segments ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE segments ADD COLUMN nextRetryAt INTEGER")
                db.execSQL("ALTER TABLE segments ADD COLUMN error TEXT")
                db.execSQL("ALTER TABLE segments ADD COLUMN completedAt INTEGER")
                db.execSQL("ALTER TABLE segments ADD COLUMN logId TEXT")
                db.execSQL("ALTER TABLE segments ADD COLUMN sentMillis INTEGER NOT NULL DEFAULT 0")
                // Rows still holding the older localized status label are rewritten to 'Pending',
                // the value the status column is read back as; any other status value is left
                // untouched.
                db.execSQL("UPDATE segments SET status = 'Pending' WHERE status = '待转写'")
                // 转写结果：带时间戳、带说话人
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS transcript_lines (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "segmentId INTEGER NOT NULL, startAt INTEGER NOT NULL, endAt INTEGER NOT NULL, " +
                        "text TEXT NOT NULL, speakerTag TEXT, speakerName TEXT, " +
                        "FOREIGN KEY(segmentId) REFERENCES segments(id) ON UPDATE NO ACTION " +
                        "ON DELETE CASCADE)",
                )
                // Indexes the foreign key column, so a cascade delete from segments and
                // per-segment line queries don't have to scan every transcript line.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_transcript_lines_segmentId ON transcript_lines(segmentId)")
                // 每日用量
                db.execSQL("CREATE TABLE IF NOT EXISTS asr_usage (day TEXT NOT NULL PRIMARY KEY, sentMillis INTEGER NOT NULL)")
                // segmentId here is nullable and has no foreign key, so attempt rows remain after
                // their segment is deleted and can record attempts with no segment at all.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS asr_attempts (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, segmentId INTEGER, " +
                        "at INTEGER NOT NULL, result TEXT NOT NULL, errorType TEXT, " +
                        "elapsedMillis INTEGER NOT NULL, sentMillis INTEGER NOT NULL, logId TEXT)",
                )
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 转写行挂到事件 + 消化游标
                db.execSQL("ALTER TABLE transcript_lines ADD COLUMN eventId INTEGER")
                db.execSQL("ALTER TABLE transcript_lines ADD COLUMN digestedAt INTEGER")
                // eventId is added without a foreign key, so a line can keep an eventId that no
                // longer matches a memory_events row; the index serves lookups of the lines
                // belonging to an event.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_transcript_lines_eventId ON transcript_lines(eventId)")
                // deleted is a soft-delete flag that defaults to 0, so rows are hidden rather than
                // removed, while important has no default and every insert has to supply it.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS memory_events (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, startAt INTEGER NOT NULL, " +
                        "endAt INTEGER NOT NULL, scene TEXT NOT NULL, title TEXT NOT NULL, " +
                        "summary TEXT NOT NULL, pointsJson TEXT NOT NULL, peopleJson TEXT NOT NULL, " +
                        "place TEXT, emotion TEXT, intensity INTEGER, important INTEGER NOT NULL, " +
                        "deleted INTEGER NOT NULL DEFAULT 0, createdAt INTEGER NOT NULL, model TEXT NOT NULL)",
                )
                // Indexing startAt lets range or order-by-time queries over events use the index
                // instead of a full scan.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_memory_events_startAt ON memory_events(startAt)")
                // Items hang off events through eventId with ON DELETE CASCADE, so physically
                // deleting an event row also removes all of its items.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS memory_items (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "eventId INTEGER NOT NULL, category TEXT NOT NULL, kind TEXT, content TEXT NOT NULL, " +
                        "dueText TEXT, dueAt INTEGER, who TEXT, lineId INTEGER, status TEXT NOT NULL, " +
                        "createdAt INTEGER NOT NULL, " +
                        "FOREIGN KEY(eventId) REFERENCES memory_events(id) ON UPDATE NO ACTION " +
                        "ON DELETE CASCADE)",
                )
                // Both indexes serve filtering items by event and by status; the 17 to 18 rebuild
                // recreates them under the same names.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_memory_items_eventId ON memory_items(eventId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_memory_items_status ON memory_items(status)")
                // One row per day keyed by day alone; the 14 to 15 step copies these rows into
                // llm_usage_v2 and then drops this table.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS llm_usage (" +
                        "day TEXT NOT NULL, promptTokens INTEGER NOT NULL, " +
                        "completionTokens INTEGER NOT NULL, calls INTEGER NOT NULL, " +
                        "PRIMARY KEY(day))",
                )
            }
        }

        /**
         * Creates an append-only power sample table with no link to any other table; readers order
         * or slice it by the indexed at timestamp.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 功耗采样表，按时间追加
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS app_power (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "at INTEGER NOT NULL, elapsedMs INTEGER NOT NULL, session TEXT NOT NULL, " +
                        "cpuMs INTEGER NOT NULL, txBytes INTEGER NOT NULL, rxBytes INTEGER NOT NULL, " +
                        "micMs INTEGER NOT NULL, charging INTEGER, chargeEpoch INTEGER NOT NULL, " +
                        "capacityMah REAL NOT NULL)",
                )
                // Index on at so that windows of samples by time can be read without scanning the
                // whole table.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_app_power_at ON app_power(at)")
            }
        }

        /**
         * Adds voiceprint scoring to lines, a processed marker to segments, and the sample and
         * exclusion tables that the 8 to 9 step later reads when backfilling speakerManual.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 声纹：行级说话人匹配分数、片段声纹处理时间、声纹样本。
                db.execSQL("ALTER TABLE transcript_lines ADD COLUMN speakerScore REAL")
                db.execSQL("ALTER TABLE segments ADD COLUMN voiceprintProcessedAt INTEGER")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS voiceprint_samples (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, source TEXT NOT NULL, " +
                        "sourceLineId INTEGER, segmentId INTEGER, groupKey TEXT, vector BLOB NOT NULL, " +
                        "durationMillis INTEGER NOT NULL, createdAt INTEGER NOT NULL)",
                )
                // The unique pair keeps one sample per (segmentId, groupKey). SQLite treats NULLs
                // as distinct in a unique index, so samples with a null segmentId or groupKey are
                // never rejected as duplicates.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_voiceprint_samples_segmentId_groupKey ON voiceprint_samples(segmentId, groupKey)")
                // The composite primary key allows at most one exclusion per (segmentId,
                // groupKey), so inserting the same pair again conflicts.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS voiceprint_exclusions (" +
                        "segmentId INTEGER NOT NULL, groupKey TEXT NOT NULL, " +
                        "createdAt INTEGER NOT NULL, PRIMARY KEY(segmentId, groupKey))",
                )
            }
        }

        /**
         * Adds two tables for conversations and their messages; no existing table is altered.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Ask 问答：会话列表 + 消息（消息 FK 到会话，删会话级联删消息）
                // + 消息表按会话查询的索引。纯新增结构，旧数据不受影响。
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS ask_conversations (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "createdAt INTEGER NOT NULL, title TEXT NOT NULL)",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS ask_messages (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "conversationId INTEGER NOT NULL, role TEXT NOT NULL, text TEXT NOT NULL, " +
                        "sourcesJson TEXT NOT NULL, at INTEGER NOT NULL, error TEXT, " +
                        "FOREIGN KEY(conversationId) REFERENCES ask_conversations(id) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                // Supports loading one conversation's messages and the cascade delete from
                // ask_conversations.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_ask_messages_conversationId ON ask_messages(conversationId)")
            }
        }

        /**
         * Creates the table for generated summary cards; the model column records which model
         * produced each card.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 日/周/月总结卡，(type, startDate, endDate) 唯一。纯新增表，旧数据不受影响。
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS reviews (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "type TEXT NOT NULL, startDate TEXT NOT NULL, endDate TEXT NOT NULL, " +
                        "brief TEXT NOT NULL, sectionsJson TEXT NOT NULL, " +
                        "generatedAt INTEGER NOT NULL, model TEXT NOT NULL)",
                )
                // With this unique index, a second card for the same type and date range
                // conflicts, so writers must replace or update the existing row instead of
                // inserting.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_reviews_type_startDate_endDate ON reviews(type, startDate, endDate)")
            }
        }

        /**
         * DEFAULT 0 is needed because the column is NOT NULL; every existing segment starts with
         * no playback recorded.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 录音进度：累计播放毫秒数。
                db.execSQL("ALTER TABLE segments ADD COLUMN playbackMillis INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Moves voiceprints to a per-person model and backfills who spoke each line and whether
         * that was set by hand. The UPDATE statements only ever set values, so running them in
         * this order leaves each line in one defined state.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 声纹库以人为单位：人名唯一，样本属于人。
                db.execSQL("CREATE TABLE IF NOT EXISTS voiceprint_people (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL)")
                // A second person with the same name is rejected by this unique index.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_voiceprint_people_name ON voiceprint_people(name)")
                // 存量样本全部归「我」（personId = 0）
                db.execSQL("ALTER TABLE voiceprint_samples ADD COLUMN personId INTEGER NOT NULL DEFAULT 0")
                // 行级说话人：speakerPersonId 指向人，speakerManual=1 表示人工指定。
                db.execSQL("ALTER TABLE transcript_lines ADD COLUMN speakerPersonId INTEGER")
                // Existing lines start with speakerManual = 0 and are raised to 1 only by the
                // updates below.
                db.execSQL("ALTER TABLE transcript_lines ADD COLUMN speakerManual INTEGER NOT NULL DEFAULT 0")
                // Lines labelled as the self speaker get personId 0, the same value every existing
                // sample received as its default, so lines and samples agree on who is self.
                // Example: speakerName equal to the self label gives speakerPersonId 0 and
                // speakerManual 0; any other non-null name leaves speakerPersonId null and sets
                // speakerManual 1; a null name changes nothing.
                db.execSQL("UPDATE transcript_lines SET speakerPersonId = 0 WHERE speakerName = '我'")
                // Any line with a name other than the self label counts as hand-assigned, because
                // only the self label is mapped automatically here.
                db.execSQL("UPDATE transcript_lines SET speakerManual = 1 WHERE speakerName IS NOT NULL AND speakerName != '我'")
                // 已有匹配样本或排除记录的行同样视作人工指定
                db.execSQL("UPDATE transcript_lines SET speakerManual = 1 WHERE EXISTS (SELECT 1 FROM voiceprint_samples s WHERE s.source = 'line' AND s.segmentId = transcript_lines.segmentId AND s.groupKey = CASE WHEN transcript_lines.speakerTag IS NULL THEN 'line:' || transcript_lines.id ELSE 'tag:' || transcript_lines.speakerTag END)")
                db.execSQL("UPDATE transcript_lines SET speakerManual = 1 WHERE EXISTS (SELECT 1 FROM voiceprint_exclusions e WHERE e.segmentId = transcript_lines.segmentId AND e.groupKey = CASE WHEN transcript_lines.speakerTag IS NULL THEN 'line:' || transcript_lines.id ELSE 'tag:' || transcript_lines.speakerTag END)")
            }
        }

        /**
         * Adds completion, status-change and manual ordering columns to memory items; only items
         * already in status 'Done' get a doneAt value, copied from their createdAt.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 完成时间、状态变更时间、手动排序分
                db.execSQL("ALTER TABLE memory_items ADD COLUMN doneAt INTEGER")
                // Left null for existing rows; nothing here fills it in.
                db.execSQL("ALTER TABLE memory_items ADD COLUMN statusChangedAt INTEGER")
                // Nullable, so items never ordered by hand have no sort value and rely on whatever
                // fallback ordering readers apply.
                db.execSQL("ALTER TABLE memory_items ADD COLUMN sortOrder INTEGER")
                // 存量完成项以 createdAt 作为完成时间
                db.execSQL("UPDATE memory_items SET doneAt = createdAt WHERE status = 'Done'")
                // Indexing dueAt lets due-date range and ordering queries avoid a full scan.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_memory_items_dueAt ON memory_items(dueAt)")
            }
        }

        /**
         * Creates the embeddings table and then installs the search index with backfill = true, so
         * the search structures are built after the new column and table already exist. The 17 to
         * 18 rebuild calls the same installer with backfill = false.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 助手消息可挂建议动作（actionJson）；embeddings 按 (kind, refId) 缓存语义向量。
                db.execSQL("ALTER TABLE ask_messages ADD COLUMN actionJson TEXT")
                // The primary key is (kind, refId) without model, so each referenced object holds
                // one vector; storing a new vector from another model has to replace the old row
                // rather than add a second one.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS embeddings (" +
                        "kind TEXT NOT NULL, refId INTEGER NOT NULL, model TEXT NOT NULL, " +
                        "dim INTEGER NOT NULL, vector BLOB NOT NULL, updatedAt INTEGER NOT NULL, " +
                        "PRIMARY KEY(kind, refId))",
                )
                // 建立搜索索引并回填存量数据
                SearchIndex.install(db, backfill = true)
            }
        }

        /**
         * Creates the skill card and skill run tables without touching existing data. deletedAt on
         * cards marks removal by timestamp instead of deleting the row.
         */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 技能卡片库 + 技能运行记录，纯新增表。
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS skill_cards (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, skillId TEXT NOT NULL, " +
                        "skillVersion INTEGER NOT NULL, skillName TEXT NOT NULL, icon TEXT NOT NULL, " +
                        "date INTEGER NOT NULL, entity TEXT NOT NULL, at INTEGER NOT NULL, " +
                        "endAt INTEGER, title TEXT NOT NULL, summary TEXT NOT NULL, " +
                        "fieldsJson TEXT NOT NULL, valuesJson TEXT NOT NULL, evidenceJson TEXT NOT NULL, " +
                        "generatedAt INTEGER NOT NULL, manual INTEGER NOT NULL, " +
                        "deletedAt INTEGER, aliasesJson TEXT NOT NULL)",
                )
                // Serves lookups of all cards for a day across skills.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_skill_cards_date ON skill_cards(date)")
                // Serves lookups of one skill's cards for a day; the date prefix alone is covered
                // by the separate date index.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_skill_cards_skillId_date ON skill_cards(skillId, date)")
                // Each run records ok, retryable, token count and purpose, so failed runs stay
                // queryable alongside successful ones.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS skill_runs (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, skillId TEXT NOT NULL, " +
                        "date INTEGER NOT NULL, at INTEGER NOT NULL, ok INTEGER NOT NULL, " +
                        "result TEXT NOT NULL, tokens INTEGER NOT NULL, kind TEXT NOT NULL, " +
                        "retryable INTEGER NOT NULL, purpose TEXT NOT NULL)",
                )
                // Serves lookups of runs for one skill on one day.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_skill_runs_skillId_date ON skill_runs(skillId, date)")
            }
        }

        /**
         * Adds merge columns to memory items; existing items start unmerged and eligible for
         * merging.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 去重合并：mergedInto 指向主项 id，noMerge 表示不参与合并。新列无回填。
                db.execSQL("ALTER TABLE memory_items ADD COLUMN mergedInto INTEGER")
                // DEFAULT 0 keeps every existing item eligible for merging.
                db.execSQL("ALTER TABLE memory_items ADD COLUMN noMerge INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Adds a star flag and timestamp to events; existing events start unstarred with a null
         * starredAt.
         */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 标星事件。新列默认 0/null，无回填。
                db.execSQL("ALTER TABLE memory_events ADD COLUMN starred INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE memory_events ADD COLUMN starredAt INTEGER")
            }
        }

        /**
         * Replaces the day-keyed usage table with one keyed by (day, purpose). All steps run
         * inside Room's migration transaction, so a failure before the DROP rolls back without
         * losing the old rows.
         */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 用量按 purpose 拆分，主键 (day, purpose)；旧数据全归 Other。
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS llm_usage_v2 (" +
                        "day TEXT NOT NULL, purpose TEXT NOT NULL, " +
                        "promptTokens INTEGER NOT NULL, completionTokens INTEGER NOT NULL, " +
                        "calls INTEGER NOT NULL, PRIMARY KEY(day, purpose))",
                )
                // Every old row becomes (day, 'Other'). The old key was day alone, so each copied
                // pair is unique and the copy cannot hit a key conflict. Example: old rows for two
                // days become two rows, both with purpose 'Other'.
                db.execSQL(
                    "INSERT INTO llm_usage_v2 (day, purpose, promptTokens, completionTokens, calls) " +
                        "SELECT day, 'Other', promptTokens, completionTokens, calls FROM llm_usage",
                )
                // Dropped only after its rows are copied; llm_usage_v2 is now the only usage table
                // the entity list knows.
                db.execSQL("DROP TABLE llm_usage")
            }
        }

        /**
         * Adds soft-delete, edit, done-hint and reminder columns to memory items; the NOT NULL
         * ones carry defaults so the existing rows can take them.
         */
        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // deleted 为逻辑删除；editedAt 为编辑时间；doneHint* 为完成提示；
                // dismissedDoneLinesJson 为被否认的完成证据行；reminderVersion 为提醒版本号。
                db.execSQL("ALTER TABLE memory_items ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
                // Nullable with no backfill, so a null editedAt marks an item that was never
                // edited.
                db.execSQL("ALTER TABLE memory_items ADD COLUMN editedAt INTEGER")
                // Both done-hint columns start null, meaning no hint is pending for existing
                // items.
                db.execSQL("ALTER TABLE memory_items ADD COLUMN doneHintLineId INTEGER")
                db.execSQL("ALTER TABLE memory_items ADD COLUMN doneHintAt INTEGER")
                // The '[]' default gives each existing row an empty JSON array, so readers never
                // meet a missing value where a list is expected.
                db.execSQL("ALTER TABLE memory_items ADD COLUMN dismissedDoneLinesJson TEXT NOT NULL DEFAULT '[]'")
                // Every existing item starts at reminder version 0.
                db.execSQL("ALTER TABLE memory_items ADD COLUMN reminderVersion INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Adds per-line voice input columns to transcript lines; both are nullable and start
         * empty.
         */
        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 行内口述输入的结果与待处理截止时间
                db.execSQL("ALTER TABLE transcript_lines ADD COLUMN voiceInputJson TEXT")
                // Null means the line has no voice input waiting.
                db.execSQL("ALTER TABLE transcript_lines ADD COLUMN voiceInputPendingUntil INTEGER")
            }
        }

        /**
         * Rebuilds memory_items because SQLite cannot drop NOT NULL from eventId with ALTER TABLE.
         * The table is created under a new name, filled with a copy, the old one is dropped and
         * the new one is renamed, all inside the migration transaction.
         */
        val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 重建 memory_items：eventId 可空，新增 origin（默认 'digest'）与 sourceText。
                // 先删旧触发器，最后重建搜索索引。
                db.execSQL("DROP TRIGGER IF EXISTS search_event_hidden")
                // The column list and defaults must match MemoryItemEntity exactly, since Room
                // checks this table against the entity after the upgrade. eventId is now nullable
                // but keeps its cascade foreign key to memory_events.
                db.execSQL(
                    "CREATE TABLE memory_items_new (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "eventId INTEGER, category TEXT NOT NULL, kind TEXT, " +
                        "content TEXT NOT NULL, dueText TEXT, dueAt INTEGER, who TEXT, " +
                        "lineId INTEGER, status TEXT NOT NULL, createdAt INTEGER NOT NULL, " +
                        "doneAt INTEGER, statusChangedAt INTEGER, sortOrder INTEGER, " +
                        "mergedInto INTEGER, noMerge INTEGER NOT NULL DEFAULT 0, " +
                        "deleted INTEGER NOT NULL DEFAULT 0, editedAt INTEGER, " +
                        "doneHintLineId INTEGER, doneHintAt INTEGER, " +
                        "dismissedDoneLinesJson TEXT NOT NULL DEFAULT '[]', " +
                        "reminderVersion INTEGER NOT NULL DEFAULT 0, " +
                        "origin TEXT NOT NULL DEFAULT 'digest', sourceText TEXT, " +
                        "FOREIGN KEY(eventId) REFERENCES memory_events(id) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                // 原有列原样搬过去，origin/sourceText 取默认值
                db.execSQL(
                    "INSERT INTO memory_items_new (id,eventId,category,kind,content,dueText," +
                        "dueAt,who,lineId,status,createdAt,doneAt,statusChangedAt,sortOrder," +
                        "mergedInto,noMerge,deleted,editedAt,doneHintLineId,doneHintAt," +
                        "dismissedDoneLinesJson,reminderVersion) " +
                        "SELECT id,eventId,category,kind,content,dueText,dueAt,who,lineId,status," +
                        "createdAt,doneAt,statusChangedAt,sortOrder,mergedInto,noMerge,deleted," +
                        "editedAt,doneHintLineId,doneHintAt,dismissedDoneLinesJson,reminderVersion " +
                        "FROM memory_items",
                )
                // Dropping the old table also drops its indexes and any triggers on it, which is
                // why the indexes are recreated and the search index is installed again
                // afterwards.
                db.execSQL("DROP TABLE memory_items")
                // After the rename, the foreign key and column definitions belong to the table
                // named memory_items, which is the name Room expects.
                db.execSQL("ALTER TABLE memory_items_new RENAME TO memory_items")
                // Recreates the three indexes under the exact names Room expects for the entity.
                // No IF NOT EXISTS is needed because the old ones went away with the drop.
                listOf("eventId", "status", "dueAt").forEach { col ->
                    db.execSQL("CREATE INDEX index_memory_items_$col ON memory_items($col)")
                }
                // Reinstalls the search structures on the rebuilt table, with backfill = false
                // unlike the 10 to 11 step.
                SearchIndex.install(db, backfill = false)
            }
        }

        /**
         * Adds a strong reminder flag to memory items; DEFAULT 0 leaves every existing item
         * without it.
         */
        val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 强提醒标记
                db.execSQL("ALTER TABLE memory_items ADD COLUMN strongReminder INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Adds edit tracking to memory events; all four columns are nullable, so existing events
         * read as never edited with no snapshot.
         */
        val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 事件内容可编辑：editedAt 标记编辑过、original* 留首次编辑前快照供回退
                db.execSQL("ALTER TABLE memory_events ADD COLUMN editedAt INTEGER")
                // The original title, summary and points columns stay null until a first edit
                // fills them, which keeps pre-edit content available to restore.
                db.execSQL("ALTER TABLE memory_events ADD COLUMN originalTitle TEXT")
                db.execSQL("ALTER TABLE memory_events ADD COLUMN originalSummary TEXT")
                db.execSQL("ALTER TABLE memory_events ADD COLUMN originalPointsJson TEXT")
            }
        }

        /**
         * Adds firstFailedAt to segments and backfills it only for segments whose status is
         * 'Failed'.
         */
        val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 首次失败时间；存量失败片段用最早一条失败的 asr 记录回填
                db.execSQL("ALTER TABLE segments ADD COLUMN firstFailedAt INTEGER")
                // A correlated subquery takes the earliest failed attempt for each failed segment.
                // Example: failed attempts at 1000 and 2500 give 1000. If a failed segment has no
                // failed attempt rows, MIN returns NULL and the column stays null.
                db.execSQL(
                    "UPDATE segments SET firstFailedAt = (SELECT MIN(at) FROM asr_attempts " +
                        "WHERE segmentId = segments.id AND result = 'Failed') WHERE status = 'Failed'",
                )
            }
        }

        /**
         * Adds a nullable originalText column to transcript lines.
         */
        val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 行被改写前的原文；可空列，存量为 null 即未改写
                db.execSQL("ALTER TABLE transcript_lines ADD COLUMN originalText TEXT")
            }
        }

        /**
         * Creates env_sounds, which holds at most one verdict row per segment; its rows are
         * removed along with their segment.
         */
        val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 环境音片段的判定记录，片段被删时级联删除
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS env_sounds (" +
                        "segmentId INTEGER NOT NULL PRIMARY KEY, " +
                        "startAt INTEGER NOT NULL, endAt INTEGER NOT NULL, " +
                        "path TEXT NOT NULL, verdict TEXT NOT NULL, reason TEXT, " +
                        "tags TEXT NOT NULL, sounds TEXT NOT NULL, scores TEXT NOT NULL, " +
                        "skipped INTEGER NOT NULL, markMedia INTEGER NOT NULL, " +
                        "restored INTEGER NOT NULL, reportedWrong INTEGER NOT NULL, " +
                        "elapsedMs INTEGER NOT NULL, " +
                        "FOREIGN KEY(segmentId) REFERENCES segments(id) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                // Serves time-ordered and time-range reads of environment sound records.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_env_sounds_startAt ON env_sounds(startAt)")
            }
        }

        /**
         * Adds transcription source and redo flags to segments and creates the redo snapshot
         * table.
         */
        val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // asrSource 记录转写来源；redoPending 标记待重做
                db.execSQL("ALTER TABLE segments ADD COLUMN asrSource TEXT")
                // DEFAULT 0 means no existing segment starts with a redo pending.
                db.execSQL("ALTER TABLE segments ADD COLUMN redoPending INTEGER NOT NULL DEFAULT 0")
                // 重做快照：按槽位保存，applied 标记是否已应用
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS redo_snapshot (" +
                        "slot INTEGER NOT NULL PRIMARY KEY, jobId TEXT NOT NULL, " +
                        "at INTEGER NOT NULL, payload TEXT NOT NULL, applied INTEGER NOT NULL)",
                )
            }
        }

        /**
         * Adds a nullable speaker separation flag and sets it to 1 for segments in status 'Done'
         * or 'Empty'. Segments in any other status keep null rather than 0.
         */
        val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 存量 Done/Empty 片段回填为分离说话人
                db.execSQL("ALTER TABLE segments ADD COLUMN separateSpeakers INTEGER")
                db.execSQL("UPDATE segments SET separateSpeakers = 1 WHERE status IN ('Done', 'Empty')")
            }
        }

        /**
         * Creates the import record table, links segments to it, then lets ImportRecordSchema add
         * its own structures once the table exists.
         */
        val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 导入记录：每份导入一行，pendingId 唯一；片段关联导入记录与声道
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS import_records (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "pendingId TEXT NOT NULL, fileName TEXT NOT NULL, kind TEXT NOT NULL, " +
                        "startAt INTEGER NOT NULL, endAt INTEGER NOT NULL, " +
                        "byChannel INTEGER NOT NULL, status TEXT NOT NULL, error TEXT, " +
                        "cardId INTEGER, ingestComplete INTEGER NOT NULL, " +
                        "revision INTEGER NOT NULL, summaryRequested INTEGER NOT NULL, " +
                        "speakersReady INTEGER NOT NULL)",
                )
                // pendingId is unique, so registering the same pending import twice conflicts
                // instead of producing a second record.
                db.execSQL("CREATE UNIQUE INDEX index_import_records_pendingId ON import_records(pendingId)")
                db.execSQL("CREATE INDEX index_import_records_startAt ON import_records(startAt)")
                // SQLite allows adding a column with REFERENCES only when its default is NULL,
                // which holds here. ON DELETE SET NULL keeps segments when their import record is
                // deleted and just clears the link.
                db.execSQL(
                    "ALTER TABLE segments ADD COLUMN importRecordId INTEGER " +
                        "REFERENCES import_records(id) ON DELETE SET NULL",
                )
                // Both new columns are nullable, so segments that were recorded rather than
                // imported leave them empty.
                db.execSQL("ALTER TABLE segments ADD COLUMN importChannel INTEGER")
                db.execSQL("ALTER TABLE segments ADD COLUMN speakerCount INTEGER")
                // Serves lookups of the segments belonging to one import and the SET NULL action
                // when a record is deleted.
                db.execSQL("CREATE INDEX index_segments_importRecordId ON segments(importRecordId)")
                // Runs last, after import_records and the new segment columns exist.
                ImportRecordSchema.install(db)
            }
        }

        val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The table definitions come entirely from ThingSchema.
                ThingSchema.create(db)
            }
        }

        /**
         * Creates privacy_file_cleanup, keyed by path, so the same file cannot be queued for
         * deletion twice.
         */
        val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 待删除文件作为持久工作项
                db.execSQL("CREATE TABLE IF NOT EXISTS privacy_file_cleanup (path TEXT NOT NULL PRIMARY KEY)")
            }
        }

        val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The table definitions come entirely from PendingDigestSchema.
                PendingDigestSchema.create(db)
            }
        }

        /**
         * Adds nullable source kind and source path columns to memory events; existing events keep
         * both null.
         */
        val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 事件记录来源类型与来源路径
                db.execSQL("ALTER TABLE memory_events ADD COLUMN sourceKind TEXT")
                db.execSQL("ALTER TABLE memory_events ADD COLUMN sourcePath TEXT")
            }
        }

        /**
         * The backtick quoting follows Room's generated SQL. Table, column, index names and
         * nullability must match the recurrence row entities exactly, or Room's post-upgrade check
         * fails.
         */
        val MIGRATION_30_31 = object : Migration(30, 31) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 周期指令两张新表：规则 + 例外（按 epochDay 的状态覆写）
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `recurring_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `note` TEXT, `type` TEXT NOT NULL, `weekdays` TEXT NOT NULL, `monthDay` INTEGER, `timeMinutes` INTEGER NOT NULL, `startEpochDay` INTEGER NOT NULL, `endType` TEXT NOT NULL, `endEpochDay` INTEGER, `maxCount` INTEGER, `enabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)",
                )
                // Index on enabled so active rules can be selected without a full scan.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_recurring_rules_enabled` ON `recurring_rules` (`enabled`)")
                // The primary key (ruleId, epochDay) allows one state override per rule per day.
                // There is no foreign key to recurring_rules, so deleting a rule does not remove
                // its exception rows by itself.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `recurring_exceptions` (`ruleId` INTEGER NOT NULL, `epochDay` INTEGER NOT NULL, `state` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`ruleId`, `epochDay`))",
                )
            }
        }

        /**
         * A getter, so a new array is built on every access. Room picks steps by their start and
         * end versions rather than their position, and this unbroken chain lets any version from 1
         * to 30 reach VERSION. Example: a file at version 24 runs the seven steps from 24 to 25
         * through 30 to 31.
         */
        val MIGRATIONS: Array<Migration>
            get() = arrayOf(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
                MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
                MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16,
                MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20,
                MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24,
                MIGRATION_24_25, MIGRATION_25_26, MIGRATION_26_27, MIGRATION_27_28,
                MIGRATION_28_29, MIGRATION_29_30, MIGRATION_30_31,
            )

        /**
         * Each call builds a separate database instance for the named file. A new file is created
         * straight at VERSION and skips every migration, so the helper schemas can only reach it
         * through these callbacks, which Room calls in the order they are added.
         */
        fun open(context: Context, name: String = "capture.db"): CaptureDatabase =
            Room.databaseBuilder(context, CaptureDatabase::class.java, name)
                .addMigrations(*MIGRATIONS)
                .addCallback(SearchIndex.callback)
                .addCallback(ImportRecordSchema.callback)
                .addCallback(ThingSchema.callback)
                .addCallback(PendingDigestSchema.callback)
                .build()
    }
}
