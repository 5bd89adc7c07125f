package app.garvimex.ui.theme

/** 主题模式：System 跟随系统、Light/Dark 手动覆盖。 */
enum class ThemeMode { System, Light, Dark }
