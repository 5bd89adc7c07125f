/*
 * Each share format carries the title, the description line and the emoji icon shown for it.
 */
package app.garvimex.ui.transcript

/**
 * 分享一天内容时可选的三种格式：标题、说明和图标。
 */
enum class ShareKind(val title: String, val sub: String, val icon: String) {
    Audio("录音", ".m4a · 微信里可直接播放", "🎵"),
    Text("原话文字", ".txt · 对方点开就能看", "📝"),
    Zip("全部打包", ".zip · 录音 + 原话 + 字幕，适合发到电脑", "📦"),
}
