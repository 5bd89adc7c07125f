package app.garvimex.things

/**
 * A carried fact, as shown in the UI: optionally tied to a Thing and to the transcript line it
 * came from.
 */
data class ThingRecord(
    val id: Long,
    val thingId: Long?,
    val name: String,
    val action: ThingAction,
    val place: String?,
    val who: String?,
    val owner: ThingOwner,
    val at: Long,
    val sourceLineId: Long?,
    val sourceText: String?,
    val status: RecordStatus,
    val origin: ThingOrigin,
    val explicit: Boolean = false,
    /** Proposed same-as match, if any. */
    val sameAs: SameAsQuestion? = null,
)
