package app.garvimex.things

/** The user's corrections to a record: what it is, what happened, where, to whom and whose. */
data class ThingEdit(
    val name: String,
    val action: ThingAction,
    val place: String?,
    val who: String?,
    val owner: ThingOwner,
)
