/*
 * Lists the settings sub-pages in a fixed declaration order, and each constant carries its page
 * title string.
 */
package app.garvimex.ui.settings

// 设置子页，title 为页面标题。
enum class SettingsPage(
    val title: String,
) {
    Skills("整理技能"),
    Capture("录音与后台"),
    Transcript("原话与转写"),
    Model("整理模型"),
    Voiceprint("声纹与人物"),
    Review("每日回顾"),
    Push("推送通道"),
    Prompts("整理指令"),
    Hotwords("热词识别"),
    EnvSound("环境音识别"),
    Backup("数据备份"),
    Update("版本更新"),
    About("关于煜办"),
}
