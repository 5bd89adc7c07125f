package app.garvimex.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 语义化配色。
 */
data class RsColors(
    val background: Color, // 页面背景
    val card: Color, // 卡片 / 表面
    val cardPressed: Color, // 按下反馈
    val text: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val separator: Color, // 分隔线 / 描边
    val accent: Color, // 强调色
    val accentSoft: Color,
    val good: Color,
    val warning: Color,
    val critical: Color,
    val shadow: Color,
    val isDark: Boolean,
)
