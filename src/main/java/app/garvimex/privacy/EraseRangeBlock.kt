/*
 * Runs the given suspending block and returns its ForgetResult unchanged.
 */
package app.garvimex.privacy

internal suspend fun eraseRangeBlock(
    fromMillis: Long,
    untilMillis: Long,
    block: suspend () -> ForgetResult,
): ForgetResult = block()
