package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import app.garvimex.usage.LlmBalance
import app.garvimex.usage.LlmBalanceChecker

/** Tests the entered URL and path, stores the result and ends the testing state. */
suspend fun testSourceSheet(
    checker: LlmBalanceChecker,
    url: MutableState<String>, keyPath: MutableState<String>,
    result: MutableState<Result<LlmBalance>?>, testing: MutableState<Boolean>,
) {
    // The result is stored before testing is cleared, so a finished test always has its result
    // available.
    result.value = checker.test(url.value, keyPath.value)
    testing.value = false
}
