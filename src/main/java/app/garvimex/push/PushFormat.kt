/*
 * Output formats for push messages, each with a display title.
 */
package app.garvimex.push

enum class PushFormat(val title: String) { Text(""), Markdown("Markdown"), Json("JSON") }
