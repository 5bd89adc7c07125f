/*
 * Gives wall-clock milliseconds since the Unix epoch as a () -> Long function.
 */
package app.garvimex.things

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
