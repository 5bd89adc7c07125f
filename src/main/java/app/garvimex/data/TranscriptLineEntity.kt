/*
 * Describes one transcript_lines row: a timed text line belonging to a segment, with optional
 * speaker, event and voice-input shaping state. An id of 0 lets Room generate the key on insert.
 */
package app.garvimex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transcript_lines")
data class TranscriptLineEntity(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val segmentId: Long,
  val startAt: Long,
  val endAt: Long,
  val text: String,
  val speakerTag: String?,
  val speakerName: String? = null,
  val eventId: Long? = null,
  val digestedAt: Long? = null,
  // 声纹匹配的相似度。
  val speakerScore: Float? = null,
  // 已知说话人的 person.id；null = 匿名。
  val speakerPersonId: Long? = null,
  // true = 用户手动指定的说话人。
  val speakerManual: Boolean = false,
  // 语音输入整形结果。NULL = 尚未整形；空串 = 整形暂无结果；非空 = 结果 JSON。
  val voiceInputJson: String? = null,
  // 待整形行的锁定过期时间。
  val voiceInputPendingUntil: Long? = null,
  // 语音输入整形时的转写原文。
  val originalText: String? = null,
)
