package app.garvimex.ui.items

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import app.garvimex.ui.theme.Rs

/**
 * Both labels take their colour from Rs.colors, so only the text is fixed here; their keys must
 * stay distinct.
 */
internal object `ComposableSingletons$RecurrenceSheetsKt` {
	internal val `lambda$-945659478`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
		-945659478,
		false,
		@Composable {
			scope: RowScope ->
			Text("好", color = Rs.colors.accent)
		}
	) as @Composable() (RowScope.() -> Unit)
	internal val `lambda$-656840088`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
		-656840088,
		false,
		@Composable {
			scope: RowScope ->
			Text("取消", color = Rs.colors.textSecondary)
		}
	) as @Composable() (RowScope.() -> Unit)
}
