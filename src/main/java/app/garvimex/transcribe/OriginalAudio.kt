/*
 * Declares the contract for keeping, clearing and playing back original audio. Retention days and
 * the starred-keeping flag are observable state with matching setters, and usage is a live flow.
 * Each clear operation, over all audio or a time window, has a preview counterpart returning the
 * same AudioTrim shape. Playback is bracketed by beginPlayback and endPlayback calls.
 */
package app.garvimex.transcribe

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** 管理原声文件的保留、清理与播放。 */
interface OriginalAudio {
    /**
     * Observed retention period in days, written through setRetentionDays; RETENTION_DAY_RANGE and
     * RETENTION_DAY_OPTIONS hold the allowed and offered values.
     */
    val retentionDays: StateFlow<Int>
    fun setRetentionDays(days: Int)

    /** 是否保留星标段落。 */
    val keepStarred: StateFlow<Boolean>
    fun setKeepStarred(keep: Boolean)

    /** 实时占用（可订阅）。 */
    fun usage(): Flow<AudioUsage>

    /** 预览清空的结果。 */
    suspend fun previewClear(includeStarred: Boolean): AudioTrim

    /** 执行清空。 */
    suspend fun clear(includeStarred: Boolean): AudioTrim

    /** 预览清理时间窗内的原声，逻辑同 [previewClear]。 */
    suspend fun previewClearRange(fromMillis: Long, untilMillis: Long, includeStarred: Boolean): AudioTrim

    /** 执行清理时间窗内的原声。 */
    suspend fun clearRange(fromMillis: Long, untilMillis: Long, includeStarred: Boolean): AudioTrim

    suspend fun locate(segmentId: Long): SegmentAudio?

    /** 返回给定段中仍有原声的段。 */
    suspend fun available(segmentIds: Set<Long>): Set<Long>

    /** 标记播放开始与结束。 */
    fun beginPlayback()
    fun endPlayback()
    suspend fun previewTrim(days: Int): AudioTrim
}
