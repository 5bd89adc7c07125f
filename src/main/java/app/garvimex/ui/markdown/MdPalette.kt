package app.garvimex.ui.markdown

import androidx.compose.ui.graphics.Color

/** Colors used by the markdown renderer. */
data class MdPalette(
    val text: Color,
    val secondary: Color,
    val link: Color,
    val codeBg: Color,
    val codeBorder: Color,
    val quoteBar: Color,
    val quoteBg: Color,
    val tableHeader: Color,
    val separator: Color,
    val accent: Color,
)
