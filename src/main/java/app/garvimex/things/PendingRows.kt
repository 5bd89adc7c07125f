/*
 * Gives every Pending record, for any thing and in input order, as a model with thing names looked
 * up by id.
 */
package app.garvimex.things

internal suspend fun pendingRows(things: List<ThingRow>, records: List<ThingRecordRow>): List<ThingRecord> {
    val names = things.associate { it.id to it.name }
    return records.filter { it.status == "Pending" }.map { it.model(names) }
}
