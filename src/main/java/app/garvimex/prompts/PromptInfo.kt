/*
 * Holds a prompt template's id, display text, customized flag and required placeholders.
 */
package app.garvimex.prompts

data class PromptInfo(
    val id: String,
    val title: String,
    val description: String,
    val customized: Boolean,
    val requiredPlaceholders: List<String>,
)
