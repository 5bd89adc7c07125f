/*
 * Orders watchdog events by at, larger values first.
 */
package app.garvimex.ui.verify

import app.garvimex.capture.WatchdogEvent

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Newest-first ordering by [WatchdogEvent.at].
 */
class WatchdogEventByAtDescending : Comparator<WatchdogEvent> {
    /**
     * The arguments are swapped: a.at 5 and b.at 3 give compareValues(3, 5) < 0, so a sorts first.
     */
    override fun compare(
        a: WatchdogEvent,
        b: WatchdogEvent,
    ): Int = compareValues(b.at, a.at)
}
