/*
 * Runs a balance check with the current URL and path and stores the resulting balance or failure.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import app.garvimex.usage.LlmBalance
import app.garvimex.usage.LlmBalanceChecker

suspend fun testBalance(
    checker: LlmBalanceChecker,
    balanceUrl: MutableState<String>,
    balancePath: MutableState<String>,
    balanceTest: MutableState<Result<LlmBalance>?>,
) {
    balanceTest.value =
        checker.test(balanceUrl.value, balancePath.value)
}
