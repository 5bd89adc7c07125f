package app.garvimex.push

/** Origin of a push line: its id and an optional event id. */
data class PushLineOrigin(
    val id: Long,
    val eventId: Long?,
)
