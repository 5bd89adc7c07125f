package app.garvimex.ui.items

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.garvimex.ui.theme.Rs

/**
 * Both labels take their colour from Rs.colors, so only the text is fixed here.
 */
internal object ComposableSingletonsRecurrenceSheetsKt {
	internal val okLabel: @Composable() (RowScope.() -> Unit) = {
		Text("好", color = Rs.colors.accent)
	}
	internal val cancelLabel: @Composable() (RowScope.() -> Unit) = {
		Text("取消", color = Rs.colors.textSecondary)
	}
}
