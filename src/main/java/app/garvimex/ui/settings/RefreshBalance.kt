package app.garvimex.ui.settings

import app.garvimex.usage.LlmBalanceChecker

suspend fun refreshBalance(checker: LlmBalanceChecker) {
    // Suspends the caller until the checker's refresh with true completes.
    checker.refresh(true)
}
