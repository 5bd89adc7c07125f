/*
 * Fixed text styles for the app's type scale, read as plain properties rather than through a
 * composition local, so they are the same in light and dark theme. None of them sets a colour, so
 * callers pair them with Rs.colors. Only mono changes the font family; every other style uses the
 * system default.
 */
package app.garvimex.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 排版层级，走系统字体。
 */
object RsType {
    val largeTitle: TextStyle =
        TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.2.sp, lineHeight = 38.sp)
    val title: TextStyle =
        TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp)
    val headline: TextStyle =
        TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val body: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 21.sp)
    val subhead: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val caption: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val callout: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val footnote: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)
    /** Fixed-width digits, e.g. for a countdown that should not jitter as it ticks. */
    val mono: TextStyle = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp)
    /**
     * Negative letter spacing tightens these larger digits; unlike mono it keeps the default font,
     * so digit widths follow that font.
     */
    val number: TextStyle =
        TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3).sp, lineHeight = 30.sp)
    /**
     * Same size and line height as subhead, told apart by medium weight and wider spacing.
     */
    val section: TextStyle =
        TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.4.sp, lineHeight = 18.sp)
}
