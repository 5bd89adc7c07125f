package app.garvimex.importer

import android.net.Uri
import app.garvimex.transcribe.TranscribeSource
import kotlinx.coroutines.flow.StateFlow

/**
 * Engine-aware importers must override the three-argument start, or asr is dropped and the
 * two-argument start runs.
 */
interface AudioImporter {
    /** 当前的导入进度 */
    val progress: StateFlow<ImportProgress>

    /** 已收下、尚未开始转写的任务；空列表即无待办。 */
    val pending: StateFlow<List<PendingImport>>

    /** 接收分享进 app 的 Uri 列表，每个 Uri 各自返回成败结果。 */
    suspend fun receive(uris: List<Uri>): List<Result<PendingImport>>

    /** 从 [startAt] 起开始该任务的转写。 */
    fun start(id: String, startAt: Long)

    /** 同 [start]，可附带转写引擎 [asr]；默认实现忽略 [asr]。 */
    fun start(id: String, startAt: Long, asr: TranscribeSource?) = start(id, startAt)

    /** 丢弃一个待开始的任务。 */
    fun discard(id: String)
}
