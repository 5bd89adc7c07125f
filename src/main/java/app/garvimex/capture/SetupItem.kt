/*
 * One setup step identified by key, with a title, a description and a nullable done state.
 */
package app.garvimex.capture

data class SetupItem(
    val key: String,
    val title: String,
    val description: String,
    val done: Boolean?,
)
