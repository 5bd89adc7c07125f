/*
 * Holds fixed composable lambdas for the today screen: one shows the import banner and two show
 * the inline player with 10dp top padding.
 */
package app.garvimex.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.ui.importer.ImportBanner
import app.garvimex.ui.transcript.InlinePlayer

object ComposableSingletonsTodayScreenKt {
    /**
     * The LazyItemScope receiver means this can only be invoked as lazy list item content.
     */
    internal val importBanner: @Composable LazyItemScope.() -> Unit = {
        ImportBanner()
    }

    internal val inlinePlayer: @Composable () -> Unit = {
        InlinePlayer(Modifier.padding(top = 10.dp))
    }

    /**
     * A separate lambda whose body matches inlinePlayer.
     */
    internal val inlinePlayerCopy: @Composable () -> Unit = {
        InlinePlayer(Modifier.padding(top = 10.dp))
    }
}
