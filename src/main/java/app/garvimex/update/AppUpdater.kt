/*
 * Declares what callers can ask of the updater: state and settings flows, plus check, download,
 * install, later and skip actions. Defaults make preview-channel support optional for
 * implementations.
 */
package app.garvimex.update

import kotlinx.coroutines.flow.StateFlow

interface AppUpdater {
    val state: StateFlow<UpdateState>

    /** 是否订阅预览渠道；默认恒为否 */
    val previewChannel: StateFlow<Boolean>
        get() = NO_PREVIEW

    /** 切换预览渠道；默认实现什么也不做 */
    fun setPreviewChannel(enabled: Boolean) {}

    fun check(manual: Boolean)
    fun download()
    fun install()
    fun later()
    fun skip()

    /** 自动检查更新的开关 */
    fun setAutoCheck(enabled: Boolean)
    val autoCheck: StateFlow<Boolean>

    /** 系统是否已允许本应用安装安装包 */
    fun canInstall(): Boolean

    val currentVersion: String

    /** 这版是不是预览版；默认为否 */
    val isPreviewBuild: Boolean
        get() = false
}
