/*
 * Suspending function whose empty body does nothing and returns at once.
 */
package app.garvimex.skills

internal suspend fun noop() {}
