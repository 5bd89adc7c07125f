/*
 * Keeps one lazy-list item lambda in an object, so each use shares the same instance instead of
 * building a new one.
 */
package app.garvimex.ui.ask

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 1dp spacer item for the message list. */
internal object ComposableSingletonsAskScreen {
    val lambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(1.dp))
    }
}
