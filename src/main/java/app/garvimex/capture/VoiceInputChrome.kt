package app.garvimex.capture

/** Tells screen text apart from the phone's and the apps' chrome: clocks, battery, bare buttons. */
object VoiceInputChrome {
    private val BUTTONS = setOf(
        "发送", "按住 说话", "按住说话", "返回", "更多", "取消", "完成", "确定", "搜索", "表情", "语音输入",
    )
    private val STATUS = Regex("""[\d:：.%\s]+|\d{1,2}:\d{2}\s*(AM|PM|am|pm)?""")

    /** False for blank text, status-bar readings and bare button labels. */
    fun keep(text: String): Boolean {
        val trimmed = text.trim()
        return trimmed.isNotEmpty() && !STATUS.matches(trimmed) && trimmed !in BUTTONS
    }
}
