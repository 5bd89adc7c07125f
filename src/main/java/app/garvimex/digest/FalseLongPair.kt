/*
 * Suspending operator stub that ignores both arguments and returns false.
 */
package app.garvimex.digest

internal object FalseLongPair {
  suspend operator fun invoke(a: Long, b: Long): Boolean = false
}
