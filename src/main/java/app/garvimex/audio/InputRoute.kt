package app.garvimex.audio

/** One input we could record from right now, and its port id when known. */
data class InputRoute(
    val device: InputDevice,
    val portId: Int? = null,
)
