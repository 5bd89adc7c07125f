/*
 * Selects digest scheduling; DigestAlarm only sets alarms under TimePoints.
 */
package app.garvimex.digest

enum class DigestMode { Interval, TimePoints }
