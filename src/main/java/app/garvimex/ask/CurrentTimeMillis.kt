/*
 * A private singleton function object returning the current wall-clock time in milliseconds.
 */
package app.garvimex.ask

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
