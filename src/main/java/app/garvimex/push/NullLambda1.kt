/*
 * Suspending operator invoke that takes nothing and always returns null.
 */
package app.garvimex.push

internal class NullLambda1 {
  suspend operator fun invoke(): Nothing? = null
}
