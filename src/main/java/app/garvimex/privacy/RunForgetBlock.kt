/*
 * Invokes a suspending block and returns its ForgetResult without any wrapping.
 */
package app.garvimex.privacy

internal suspend fun runForgetBlock(block: suspend () -> ForgetResult): ForgetResult = block()
