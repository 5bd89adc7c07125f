package app.garvimex.audio

/** A platform-neutral input port. */
data class InputPort(val id: Int, val type: Int, val name: String, val address: String = "")
