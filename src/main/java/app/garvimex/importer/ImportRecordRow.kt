package app.garvimex.importer

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * `import_records` 表的一行 —— 一份导入音频。
 * - [ingestComplete]：段落是否已全部入库。
 * - [status] + [cardId]：转写 / 总结阶段。
 * - 段落由 `segments.importRecordId` 反查。
 */
@Entity(tableName = "import_records")
data class ImportRecordRow(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val pendingId: String,
    val fileName: String,
    val kind: String,
    val startAt: Long,
    val endAt: Long,
    val byChannel: Boolean,
    val status: String = "Transcribing",
    val error: String? = null,
    val cardId: Long? = null,
    val ingestComplete: Boolean = false,
    val revision: Long = 0L,
    val summaryRequested: Boolean = true,
    val speakersReady: Boolean = false,
)
