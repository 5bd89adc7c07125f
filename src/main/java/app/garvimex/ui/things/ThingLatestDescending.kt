/*
 * Orders things newest first by comparing b's latest time against a's.
 */
package app.garvimex.ui.things

import app.garvimex.things.Thing

import java.util.Comparator

/** 「最近的在上」排序。 */
class ThingLatestDescending : Comparator<Thing> {
    override fun compare(a: Thing, b: Thing): Int = compareValues(b.latest.at, a.latest.at)
}
