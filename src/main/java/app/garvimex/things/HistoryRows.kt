/*
 * Gives one thing's Accepted records, in input order, as models named from the things list.
 */
package app.garvimex.things

internal suspend fun historyRows(
    things: List<ThingRow>,
    records: List<ThingRecordRow>,
    thingId: Long,
): List<ThingRecord> {
    // If an id repeats, associate keeps the last name.
    val names = things.associate { it.id to it.name }
    return records.filter { it.thingId == thingId && it.status == "Accepted" }.map { it.model(names) }
}
