package app.garvimex.things

/** A carried fact as stored. Enums are kept as Strings. */
data class ThingRecordRow(
    val id: Long = 0,
    val thingId: Long? = null,
    val name: String,
    val action: String,
    val place: String?,
    val who: String?,
    val owner: String,
    val at: Long,
    val sourceLineId: Long?,
    val sourceText: String?,
    val status: String = "Pending",
    val origin: String = "Live",
    val explicit: Boolean = false,
    val sameAsId: Long? = null,           // proposed same-as Thing
    val createdAt: Long,
    val acceptedAt: Long? = null,
    val aliasesJson: String = "[]",       // aliases as a JSON array
)
