package app.garvimex.ui.skills

import androidx.compose.ui.graphics.Color

/**
 * A skill's colours: background in light and dark theme, and the ink drawn on it.
 */
internal data class Tint(val light: Color, val dark: Color, val ink: Color)
