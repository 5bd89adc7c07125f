/*
 * Runs the repository test, stores its Result for the UI, and then clears the testing flag.
 */
package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState

import app.garvimex.backup.BackupRepository

internal suspend fun runBackupTest(
    repository: BackupRepository,
    testResult: MutableState<Result<String>?>,
    testing: MutableState<Boolean>,
) {
    testResult.value = repository.test()
    testing.value = false
}
