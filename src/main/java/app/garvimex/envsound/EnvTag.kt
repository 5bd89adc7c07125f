/*
 * Defines the environmental-sound tags, each paired with a display title.
 */
package app.garvimex.envsound

/**
 * 环境声标签。
 */
enum class EnvTag(val title: String) {
    Music("音乐"),
    Keyboard("键盘声"),
    Rain("雨"),
    Pet("宠物"),
    Water("流水"),
    Appliance("家电"),
    Footsteps("脚步"),
    AlarmClock("闹钟"),
    Traffic("附近有车流"),
}
