/*
 * Either field is null when no guess can be made.
 */
package app.garvimex.redo

data class AsrEstimate(val etaMillis: Long?, val costYuan: Double?)
