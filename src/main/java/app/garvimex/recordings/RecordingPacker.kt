package app.garvimex.recordings

import android.net.Uri
import java.time.LocalDate
import kotlinx.coroutines.flow.StateFlow

/**
 * 按时间范围打包录音，并提供打包结果的分享 Uri。
 */
interface RecordingPacker {
    /** 有录音的日期。 */
    val availableDays: StateFlow<List<LocalDate>>

    /** 估算给定范围与选项下的打包结果。 */
    suspend fun estimate(range: RecordingRange, options: RecordingPackOptions): RecordingPackEstimate

    /** 开始一个打包任务，返回任务 id。 */
    fun start(range: RecordingRange, options: RecordingPackOptions): String

    /** 当前任务的 id 及其状态；没有任务时为 null。 */
    val current: StateFlow<Pair<String, RecordingPackState>?>

    /** 取消指定任务。 */
    fun cancel(id: String)

    /** 指定任务打包结果的分享 Uri。 */
    fun shareUri(id: String): Uri
}
