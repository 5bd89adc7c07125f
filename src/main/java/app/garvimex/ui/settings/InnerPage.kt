/*
 * Describes a nested page: title, back label and back action.
 */
package app.garvimex.ui.settings

data class InnerPage(
    val title: String,
    val backLabel: String,
    val onBack: () -> Unit
)
