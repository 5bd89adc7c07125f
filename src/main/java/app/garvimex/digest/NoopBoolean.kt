/*
 * Suspending operator stub that accepts a boolean and does nothing.
 */
package app.garvimex.digest

internal object NoopBoolean {
  suspend operator fun invoke(value: Boolean) {}
}
