/*
 * In-memory setup checklist for previews: items() rebuilds its six rows from the done set on every
 * call, and open() or markDone() adds a key so the next items() call shows that row as complete.
 */
package app.garvimex.ui.preview

import app.garvimex.capture.SetupGuide
import app.garvimex.capture.SetupItem

/** Preview 用 fake。 */
class FakeSetupGuide : SetupGuide {
    // 预览里初始已完成两项（麦克风 + 通知）
    private val done = mutableSetOf("mic", "notify")

    /**
     * Only the first three rows can report false; the last three stay null until their key is
     * added, so an unfinished row there reads as unknown.
     */
    override fun items(): List<SetupItem> = listOf(
        SetupItem("mic", "麦克风权限", "用来收音，只在有人说话时保存", "mic" in done),
        SetupItem("notify", "通知权限", "显示“正在聆听”和中断提醒", "notify" in done),
        SetupItem("battery", "忽略电池优化", "避免系统为省电把录音停掉", "battery" in done),
        // 以下几项无法自动检测：未完成时为 null
        SetupItem("autostart", "允许自启动", "被关掉后能自己重新启动", if ("autostart" in done) true else null),
        SetupItem("powerkeeper", "省电策略设为“无限制”", "小米最容易杀后台的一项", if ("powerkeeper" in done) true else null),
        SetupItem("lock", "在最近任务里锁定回响", "多任务界面下拉回响卡片，出现小锁", if ("lock" in done) true else null),
    )

    override fun open(key: String) { done.add(key) }   // 演示：点一下就视为去设置了
    override fun markDone(key: String) { done.add(key) }
}
