/*
 * Declares suspending privacy operations: previewing what forgetting a time range would clear, and
 * deleting by recent minutes, segment, event, range or import. Four of them return ForgetResult
 * counts, while deleteImport needs a Context and returns a Boolean.
 */
package app.garvimex.privacy

import android.content.Context

interface PrivacyActions {

    /** 预览：遗忘【某个时段】会清除什么。 */
    suspend fun previewRange(fromMillis: Long, untilMillis: Long): ForgetPreview

    /** 删除最近 N 分钟的记录。 */
    suspend fun deleteRecent(minutes: Int): ForgetResult

    /** 遗忘【某一段】。 */
    suspend fun forgetSegment(segmentId: Long): ForgetResult

    /** 遗忘某个事件。 */
    suspend fun forgetEvent(eventId: Long): ForgetResult

    /** 删除某个时段内的记录。 */
    suspend fun deleteRange(fromMillis: Long, untilMillis: Long): ForgetResult

    /** 删除一次导入：录音、原话、整理出的事和待办、纪要一起删；全部删完时返回 true。 */
    suspend fun deleteImport(context: Context, recordId: Long): Boolean
}
