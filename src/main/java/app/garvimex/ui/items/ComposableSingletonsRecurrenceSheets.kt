package app.garvimex.ui.items

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.garvimex.ui.theme.Rs

/**
 * Both labels take their colour from Rs.colors, so only the text is fixed here.
 */
internal object `ComposableSingletons$RecurrenceSheetsKt` {
	internal val `lambda$-945659478`: @Composable() (RowScope.() -> Unit) = {
		Text("好", color = Rs.colors.accent)
	}
	internal val `lambda$-656840088`: @Composable() (RowScope.() -> Unit) = {
		Text("取消", color = Rs.colors.textSecondary)
	}
}
