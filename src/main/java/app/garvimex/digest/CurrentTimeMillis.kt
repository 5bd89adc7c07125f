/*
 * Supplies the current wall-clock time in milliseconds as a function object.
 */
package app.garvimex.digest

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
