/*
 * Exposes choice, devices and status as StateFlows, and choose changes the choice; PHONE is the
 * fixed entry keyed "mic".
 */
package app.garvimex.audio

import kotlinx.coroutines.flow.StateFlow

interface InputDevices {
    val choice: StateFlow<InputChoice>
    val devices: StateFlow<List<InputDevice>>
    val status: StateFlow<InputStatus>
    fun choose(choice: InputChoice)
    companion object { val PHONE = InputDevice("mic", InputKind.Phone.title, InputKind.Phone, true) }
}
