/*
 * Lists the stages of an event deletion, each with a Chinese status label.
 */
package app.garvimex.privacy

enum class EventDeletionPhase(val label: String) {
    Waiting("等待前一项删除完成…"),
    WaitingForAudio("等待音频任务释放…"),
    WaitingForDatabase("等待数据处理…"),
    Records("正在删除记录…"),
    Files("记录已删除，正在清理录音…"),
}
