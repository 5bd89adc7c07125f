/*
 * One digest preset entry, where note says why it is not ready.
 */
package app.garvimex.redo

data class LlmOption(val presetId: String, val title: String, val ready: Boolean, val checked: Boolean = false, val note: String? = null)
