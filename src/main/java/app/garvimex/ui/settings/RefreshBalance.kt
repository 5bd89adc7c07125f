/*
 * Forces a balance refresh, or does nothing when checker is null.
 */
package app.garvimex.ui.settings

import app.garvimex.usage.LlmBalanceChecker

suspend fun refreshBalance(checker: LlmBalanceChecker?) {
    checker?.refresh(force = true)
}
