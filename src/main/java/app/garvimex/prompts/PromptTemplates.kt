package app.garvimex.prompts

import kotlinx.coroutines.flow.StateFlow

/**
 * Template store keyed by id; list always replays the latest entries to new collectors.
 */
interface PromptTemplates {
    val list: StateFlow<List<PromptInfo>>

    fun text(id: String): String

    fun defaultText(id: String): String

    /** Saves one template, reporting failure through the returned [Result]. */
    fun save(id: String, text: String): Result<Unit>

    /** Removes an override for [id]. */
    fun reset(id: String)
}
