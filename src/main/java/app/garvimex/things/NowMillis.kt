/*
 * Supplies the current wall-clock time in epoch milliseconds as a callable.
 */
package app.garvimex.things

object NowMillis: () -> Long { override fun invoke() = System.currentTimeMillis() }
