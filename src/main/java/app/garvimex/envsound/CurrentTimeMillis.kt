/*
 * Wraps System.currentTimeMillis so callers can pass it as a function.
 */
package app.garvimex.envsound

/** Wall-clock milliseconds. */
internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
