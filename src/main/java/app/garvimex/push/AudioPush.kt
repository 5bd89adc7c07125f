package app.garvimex.push

/** 推送时带上哪些录音。 */
enum class AudioPush(val title: String) { Off("不推"), Speech("只推人声"), All("全部录音") }
