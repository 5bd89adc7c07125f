/*
 * One listed input; connected is false only for a saved-choice placeholder.
 */
package app.garvimex.audio

data class InputDevice(val key: String, val name: String, val kind: InputKind, val connected: Boolean)
