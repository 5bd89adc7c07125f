package app.garvimex.digest

import kotlinx.coroutines.flow.StateFlow

/** 按住说话加待办：开始录音、松手识别、或取消。 */
interface TodoVoiceInput {
    /** 当前音量，0..1。 */
    val level: StateFlow<Float>

    /** 开始录音；麦克风用不了时返回 false。 */
    suspend fun start(): Boolean

    /** 停止录音并识别。 */
    suspend fun finish(): VoiceNoteResult

    /** 放弃这次录音。 */
    fun cancel()
}
