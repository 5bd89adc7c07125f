/*
 * Function object returning the current wall-clock time in milliseconds from
 * System.currentTimeMillis.
 */
package app.garvimex.transcribe

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
