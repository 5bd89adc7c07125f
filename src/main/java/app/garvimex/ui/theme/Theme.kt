/*
 * Holds the two fixed colour sets and provides one of them to the tree. GarvimexTheme turns a
 * ThemeMode into a dark flag, picks DarkRs or LightRs, publishes that set through LocalRs for
 * Rs.colors, and builds a matching Material 3 scheme from four of its colours. The field helpers
 * derive extra colours from whichever set they are passed, so they follow the theme when called
 * with Rs.colors.
 */
package app.garvimex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// --- 色值 ---

val LightRs =
    RsColors(
        background = Color(0xFFF4F2EF),
        card = Color(0xFFFFFFFF),
        cardPressed = Color(0xFFF7F4F0),
        text = Color(0xFF1D1B19),
        textSecondary = Color(0xFF7D7770),
        textTertiary = Color(0xFFADA79F),
        separator = Color(0xFFECE8E3),
        accent = Color(0xFFF07B2E),
        accentSoft = Color(0xFFFDEBDD),
        good = Color(0xFF34A853),
        warning = Color(0xFFE6A23C),
        critical = Color(0xFFE5484D),
        shadow = Color(0x14583A1C),
        isDark = false,
    )

/**
 * Sets every RsColors field like LightRs; isDark lets readers of Rs.colors branch on the theme
 * without knowing the mode.
 */
val DarkRs =
    RsColors(
        background = Color(0xFF171513),
        card = Color(0xFF24211E),
        cardPressed = Color(0xFF2C2825),
        text = Color(0xFFF3EFEA),
        textSecondary = Color(0xFFA39C94),
        textTertiary = Color(0xFF6E6862),
        separator = Color(0xFF33302C),
        accent = Color(0xFFF59A5B),
        accentSoft = Color(0xFF3A2A1E),
        good = Color(0xFF5BC27A),
        warning = Color(0xFFEDB75E),
        critical = Color(0xFFF07175),
        shadow = Color(0x00000000),
        isDark = true,
    )

/**
 * A static local recomposes everything below the provider when its value changes. Reads outside
 * GarvimexTheme fall back to LightRs.
 */
val LocalRs = staticCompositionLocalOf { LightRs }

/** 基于当前配色的输入框描边色：separator 向 textTertiary 插值 55%。 */
fun fieldBorderColor(c: RsColors): Color = androidx.compose.ui.graphics.lerp(c.separator, c.textTertiary, 0.55f)

/** 占位/次级提示色：textSecondary 向 text 插值 35%。 */
fun fieldPlaceholderColor(c: RsColors): Color = androidx.compose.ui.graphics.lerp(c.textSecondary, c.text, 0.35f)

/**
 * 注入 Garvimex 主题。按 [mode] 选配色集：System 跟随系统、Light/Dark 手动强制；同时给原生 M3
 * 配一份对应基准色。
 * 默认 System（跟随系统）。
 */
@Composable
fun GarvimexTheme(
    mode: ThemeMode = ThemeMode.System,
    content: @Composable () -> Unit,
) {
    val dark =
        when (mode) {
            // Only this branch reads the system setting, so a forced Light or Dark mode stays
            // fixed when the system theme changes.
            ThemeMode.System -> isSystemInDarkTheme()
            ThemeMode.Light -> false
            ThemeMode.Dark -> true
        }
    val colors = if (dark) DarkRs else LightRs
    // M3 基准色也按当前主题配，影响未完全覆写的原生组件。
    val scheme =
        if (dark) {
            // Only four roles are taken from colors; the other Material roles keep the library
            // defaults for this theme.
            darkColorScheme(
                primary = colors.accent,
                background = colors.background,
                surface = colors.card,
                onSurface = colors.text,
            )
        } else {
            lightColorScheme(
                primary = colors.accent,
                background = colors.background,
                surface = colors.card,
                onSurface = colors.text,
            )
        }
    // LocalRs is provided around MaterialTheme, so content sees both the chosen set and the
    // matching scheme.
    CompositionLocalProvider(LocalRs provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
