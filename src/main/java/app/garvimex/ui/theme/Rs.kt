package app.garvimex.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** 当前生效的语义配色。 */
object Rs {
    /**
     * Reads LocalRs, so outside GarvimexTheme this returns LightRs, the provider default.
     */
    val colors: RsColors
        @Composable @ReadOnlyComposable get() = LocalRs.current
}
