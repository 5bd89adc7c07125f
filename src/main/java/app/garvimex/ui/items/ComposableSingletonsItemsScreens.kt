/*
 * Provides fixed LazyItemScope composables for the item lists: empty-state messages, a reorder
 * hint and a 12 dp spacer. Because they are vals on an object, each lambda is built once and the
 * same instance is passed on every recomposition.
 */
package app.garvimex.ui.items

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsItemsScreensKt {
	internal val recurringEmpty: @Composable() (LazyItemScope.() -> Unit) = {
		Empty("还没有往复任务。点“管理规则”，可以选每天、工作日、每周一三五或每月 1 号。")
	}
	internal val reorderHint: @Composable() (LazyItemScope.() -> Unit) = {
		Hint("长按拖动，调整先后")
	}
	internal val starredEmpty: @Composable() (LazyItemScope.() -> Unit) = {
		Empty("在时间线上把一件事往左滑，就能标成重点。标过的事会集中放在这里，问问能查，每日和每周回顾也会跟进")
	}
	/**
	 * Draws only blank vertical space, with a fixed height rather than one taken from the theme.
	 */
	internal val endSpacer: @Composable() (LazyItemScope.() -> Unit) = {
		Spacer(Modifier.height(12.dp))
	}
	internal val cardsEmpty: @Composable() (LazyItemScope.() -> Unit) = {
		Empty("开了技能以后，会议、收工打卡这些卡片会出现在这里")
	}
	internal val reviewsEmpty: @Composable() (LazyItemScope.() -> Unit) = {
		Empty("每天晚上会自动生成当天的回顾")
	}
}
