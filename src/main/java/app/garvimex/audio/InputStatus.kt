package app.garvimex.audio

/** The choice resolved to hardware, for display elsewhere: "chose this, using that". */
data class InputStatus(
    /** What the choice resolves to right now. */
    val using: InputDevice,
    /** Why [using] isn't what was picked. Null otherwise. */
    val note: String?,
)
