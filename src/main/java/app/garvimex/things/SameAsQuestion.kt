/*
 * Pairs a thing's id with its name so both travel together.
 */
package app.garvimex.things

data class SameAsQuestion(val thingId: Long, val thingName: String)
