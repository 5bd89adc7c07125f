/*
 * Binds a PagerState and a target page into a suspend action that scrolls there with animation.
 */
package app.garvimex.ui.items

import androidx.compose.foundation.pager.PagerState

/** Pager'ı verilen sayfaya animasyonla kaydırır. */
class TodoPagerScrollAction(private val pager: PagerState, private val page: Int) {
  suspend operator fun invoke() = pager.animateScrollToPage(page)
}
