/*
 * Gathers one thing's identity, aliases, owner, latest record, last known place and its record
 * count and pending flag.
 */
package app.garvimex.things

data class Thing(
    val id: Long,
    val name: String,
    val aliases: List<String>,
    val owner: ThingOwner,
    val latest: ThingRecord,
    val lastPlace: String?,
    val lastPlaceAt: Long?,
    val records: Int,
    val hasPending: Boolean,
)
