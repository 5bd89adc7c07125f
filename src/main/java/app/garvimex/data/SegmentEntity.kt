/*
 * Holds one Room row per segment in the segments table: a start and end span, its source id and
 * file path with byte size, and bookkeeping for status, attempts, next retry time, error and
 * completion, plus later processing markers.
 */
package app.garvimex.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert; the three columns with defaultValue "0" also
 * carry that default in the SQL schema, so sent_millis, playback_millis and redo_pending read 0 or
 * false when unset, while nullable columns stay null.
 */
@Entity(tableName = "segments")
data class SegmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "start_at") val startAt: Long,
    @ColumnInfo(name = "end_at") val endAt: Long,
    @ColumnInfo(name = "source_id") val sourceId: String,
    val path: String,
    @ColumnInfo(name = "size_bytes") val sizeBytes: Long,
    val status: String = "Pending",
    val attempts: Int = 0,
    @ColumnInfo(name = "next_retry_at") val nextRetryAt: Long? = null,
    val error: String? = null,
    @ColumnInfo(name = "completed_at") val completedAt: Long? = null,
    @ColumnInfo(name = "log_id") val logId: String? = null,
    @ColumnInfo(name = "sent_millis", defaultValue = "0") val sentMillis: Long = 0,
    @ColumnInfo(name = "voiceprint_processed_at") val voiceprintProcessedAt: Long? = null,
    @ColumnInfo(name = "playback_millis", defaultValue = "0") val playbackMillis: Long = 0,
    @ColumnInfo(name = "first_failed_at") val firstFailedAt: Long? = null,
    @ColumnInfo(name = "asr_source") val asrSource: String? = null,
    @ColumnInfo(name = "redo_pending", defaultValue = "0") val redoPending: Boolean = false,
    @ColumnInfo(name = "separate_speakers") val separateSpeakers: Boolean? = null,
    @ColumnInfo(name = "import_record_id") val importRecordId: Long? = null,
    @ColumnInfo(name = "import_channel") val importChannel: Int? = null,
    @ColumnInfo(name = "speaker_count") val speakerCount: Int? = null,
)
