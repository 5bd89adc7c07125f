/*
 * Keeps one fixed composable lambda per verify-screen list item, so every use of an item shares
 * the same lambda instance; each lambda reads its section's input from AppGraph only when
 * composed.
 */
package app.garvimex.ui.verify

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.garvimex.AppGraph

/**
 * Item bodies of the verify screen's list, each hosting one section.
 */
internal object VerifyScreenComposableSingletons {
    val quietSectionItem: @Composable LazyItemScope.() -> Unit =
        { QuietSection(AppGraph.quietSchedule) }

    val inputSectionItem: @Composable LazyItemScope.() -> Unit =
        { InputSection(AppGraph.inputs) }

    val voiceInputSectionItem: @Composable LazyItemScope.() -> Unit =
        { VoiceInputSection(AppGraph.voiceInput) }

    /**
     * Unlike the others, this section takes no AppGraph dependency.
     */
    val micHolderSectionItem: @Composable LazyItemScope.() -> Unit =
        { MicHolderSection() }
}
