package app.garvimex.redo

/** A clock span [start, end) of a redo selection, in epoch milliseconds. */
data class RedoRange(val start: Long, val end: Long) {
    /** Half-open overlap, like the skill-card WHERE clause: a span starting at [end] does not overlap. */
    fun overlaps(start: Long, end: Long): Boolean = start < this.end && end > this.start
}
