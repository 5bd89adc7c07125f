/*
 * Keeps only the things whose id appears in ids, in their original order.
 */
package app.garvimex.things

/**
 * Duplicate ids add nothing, and each thing scans the whole ids list.
 */
internal fun searchThings(things: List<Thing>, ids: List<Long>): List<Thing> = things.filter { it.id in ids }
