package app.garvimex.ui.transcript

import app.garvimex.digest.MemoryEvent
import java.time.LocalDate

/**
 * 一个播放会话背后的来源：可能是一整天的记忆，可能是某场回忆，也可能是一条本次导入。
 *
 * 这里只记引用，不记内容。
 */
sealed interface PlaySource {
    /**
     * 一整天的记忆。
     */
    data class Transcript(val date: LocalDate) : PlaySource

    /**
     * 一条本次导入。
     */
    data class Import(val recordId: Long) : PlaySource

    /**
     * 一场回忆。
     */
    data class Event(val event: MemoryEvent) : PlaySource
}
