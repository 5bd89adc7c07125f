/*
 * Contract for the UI: watch lastCrashAt, dismiss it, and export a report file.
 */
package app.garvimex.diagnostics

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** 用户可见的问题反馈入口。 */
interface ProblemReports {
    /** 尚未确认的最近一次闪退时刻。 */
    val lastCrashAt: StateFlow<Long?>

    fun dismissCrashNotice()

    /** 在本机写一份问题记录并返回该文件。 */
    suspend fun export(): File
}
