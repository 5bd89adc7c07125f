/*
 * Runs a settings connection test, raising a testing flag around it and publishing the store's
 * result.
 */
package app.garvimex.yuban

import androidx.compose.runtime.MutableState

internal suspend fun settingsTestConnection(
    store: YuBanStore,
    clean: String,
    testing: MutableState<Boolean>,
    testResult: MutableState<String?>,
    baseUrl: MutableState<String>,
) {
    testing.value = true
    testResult.value = null
    // Configure before testing so the test runs against the current values.
    store.configure(baseUrl.value, clean)
    testResult.value = store.testConnection()
    testing.value = false
}
