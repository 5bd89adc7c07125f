/*
 * Returns a callback that passes the captured id and order list to selection.toggle on each
 * invocation.
 */
package app.garvimex.ui.transcript

import app.garvimex.ui.today.TimelineSelection

internal fun segmentToggleAction(selection: TimelineSelection, id: Long, order: List<Long>): () -> Unit = {
    selection.toggle(id, order)
}
