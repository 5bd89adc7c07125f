/*
 * Gathers the chat input area's sizes and colours in one place. Each colour is computed from the
 * RsColors passed in, so it follows whichever light or dark palette the caller supplies.
 */
package app.garvimex.yuban

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.fieldBorderColor
import app.garvimex.ui.theme.fieldPlaceholderColor

/** 会话页输入区 — 语义色自动跟系统深浅色，集中在这里。 */
object YuBanComposerStyle {
    val minTouch: Dp = 48.dp
    val fieldMinHeight: Dp = 48.dp
    val fieldRadius: Dp = 24.dp

    fun fieldFill(c: RsColors): Color = c.background

    fun fieldBorder(c: RsColors): Color = fieldBorderColor(c)

    fun fieldBorderFocused(c: RsColors): Color = c.accent

    val focusBorderWidth: Dp = 1.5.dp

    fun placeholder(c: RsColors): Color = fieldPlaceholderColor(c)

    fun sendEnabledFill(c: RsColors): Color = c.accent

    fun sendEnabledText(c: RsColors): Color = Color.White

    /**
     * The disabled fill blends from background toward separator, 35% of the way in dark mode and
     * 75% in light mode.
     */
    fun sendDisabledFill(c: RsColors): Color {
        val base = c.background
        val sep = c.separator
        return if (c.isDark) {
            lerp(base, sep, 0.35f)
        } else {
            lerp(base, sep, 0.75f)
        }
    }

    fun sendDisabledText(c: RsColors): Color = c.textTertiary

    val keyboardGap: Dp = 10.dp
}
