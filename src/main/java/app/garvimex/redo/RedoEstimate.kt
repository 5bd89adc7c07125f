/*
 * Holds a redo estimate: event and segment counts, audio length, nullable ETA and cost, plus merge
 * fields defaulting to 0, null and false.
 */
package app.garvimex.redo

data class RedoEstimate(val events: Int, val segments: Int, val audioMs: Long, val expiredEvents: Int, val expiredSegments: Int, val editedEvents: Int, val etaMillis: Long?, val costYuan: Double?, val mergeLines: Int = 0, val mergeGapMillis: Long? = null, val mergeTooLong: Boolean = false)
