/*
 * Suspending function that completes at once with Unit and has no effects.
 */
package app.garvimex.privacy

internal suspend fun noOpAction() = Unit
