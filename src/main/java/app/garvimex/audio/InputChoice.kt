/*
 * Input choices: Phone, AutoExternal, or a Device identified by key and display name.
 */
package app.garvimex.audio

sealed interface InputChoice {
    data object Phone : InputChoice
    data object AutoExternal : InputChoice
    data class Device(val key: String, val name: String) : InputChoice
}
