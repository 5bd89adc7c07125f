package app.garvimex.ui.skills

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only Tint.kt can construct or read it.
 */
private data class Tint(val light: Color, val dark: Color, val ink: Color)
