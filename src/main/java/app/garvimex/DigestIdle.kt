/*
 * Runs the given block inside the digest runner's withIdle, passing it through unchanged.
 */
package app.garvimex

suspend fun digestIdle(app: GarvimexApp, block: suspend () -> Unit) {
    app.digestRunner.withIdle { block() }
}
