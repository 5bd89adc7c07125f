/*
 * Suspending stub that takes no input and returns false.
 */
package app.garvimex.digest

internal object FalseSuspend {
  suspend fun invoke(): Boolean = false
}
