/*
 * Drives BackupPage over an in-memory BackupRepository and checks two pure helpers the page uses.
 * The page renders Repo.state, and Repo records what the page hands back: the saved credentials
 * and a count of backupNow calls. Repo.restore fails whenever no passphrase is given, which lets a
 * test check the page's own message for an encrypted backup. The last test needs no UI and traces
 * latestBackupSuccess and backupHeadline with fixed numbers.
 */
package app.garvimex.ui.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import app.garvimex.backup.BackupFailure
import app.garvimex.backup.BackupRepository
import app.garvimex.backup.BackupState
import app.garvimex.backup.BackupSummary
import app.garvimex.backup.RemoteBackup
import app.garvimex.ui.composeHost
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupPageTest {
    /**
     * order = 0 makes composeHost the outer rule. Whatever it sets up is in place before the
     * compose rule starts and stays until after the compose rule ends.
     */
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    /** Stands in for the cloud: one encrypted backup that only restores with a passphrase. */
    private class Repo : BackupRepository {
        // All eight fields start false or null, so the page opens unconnected. In this class only
        // saveCredentials changes the flow: it sets the account and hasPassword.
        override val state = MutableStateFlow(BackupState(false, null, false, false, null, null, null, null))
        // Holds the last account and app password the page submitted. It stays null until the
        // connect button is pressed.
        var saved: Pair<String, String>? = null
        // Counts backupNow calls. The first test expects exactly one after a single tap.
        var backups = 0
        override fun saveCredentials(account: String, appPassword: String) {
            saved = account to appPassword
            state.value = state.value.copy(account = account, hasPassword = true)
        }
        override fun clearCredentials() {}
        override suspend fun test() = Result.success("连上了")
        override fun setEnabled(enabled: Boolean) {}
        override fun backupNow() { backups++ }
        // Always one remote backup, flagged encrypted, so the page's list has a row the second
        // test can open.
        override suspend fun remoteBackups() = Result.success(listOf(RemoteBackup("b1", 1_000L, 2048, encrypted = true)))
        // A null passphrase is the only failing case. Any non-null passphrase, even an empty one,
        // succeeds.
        override suspend fun restore(name: String, passphrase: String?): Result<Unit> =
            if (passphrase == null) Result.failure(BackupFailure("这份备份加了密，请输入口令")) else Result.success(Unit)
    }

    @Test fun connectingThenBackingUpNow() {
        val repo = Repo()
        compose.setContent { BackupPage(repo, 0.dp) }
        compose.onNodeWithText("还没连接坚果云").assertExists()
        // The fields are addressed by position: index 0 takes the account and index 1 takes the
        // app password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("me@example.com")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("app-pass")
        compose.onNodeWithText("连接").performClick()
        assertEquals("me@example.com" to "app-pass", repo.saved)
        // The backup button may sit below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("现在备份").performScrollTo().performClick()
        assertEquals(1, repo.backups)
    }

    @Test fun anEncryptedBackupAsksForItsPassphrase() {
        // Credentials are saved before setContent, so the page's first composition already sees a
        // connected state.
        val repo = Repo().apply { saveCredentials("me@example.com", "app-pass") }
        compose.setContent { BackupPage(repo, 0.dp) }
        // The 已加密 match is a substring, and onFirst picks the first matching node if several carry
        // it.
        compose.onAllNodesWithText("已加密", substring = true).onFirst().performScrollTo().performClick()
        compose.onNodeWithText("恢复这份").performScrollTo().performClick()
        // Restoring needs a second, confirming tap. No passphrase was typed, so restore fails. The
        // text expected next differs from the Repo's failure message, which shows the page words
        // this case itself.
        compose.onNodeWithText("确定恢复？再点一次").performClick()
        compose.onNodeWithText("这份备份加了密，请在上面输入口令后再恢复").performScrollTo().assertExists()
    }

    @Test fun theNewestOfSummaryAndStateIsTheLastSuccess() {
        val summary = BackupSummary(3, 10, lastAt = 200, lastUploadBytes = 7, includesSecrets = false, encrypted = false)
        // Summary lastAt 200 is newer than the state's 100, so the summary's 200 and 7 bytes win.
        // With the state at 300, the result is 300 and the state's 9 bytes.
        assertEquals(BackupSuccess(200, 7), latestBackupSuccess(summary, 100, 9))
        assertEquals(BackupSuccess(300, 9), latestBackupSuccess(summary, 300, 9))
        // running = true gives the in-progress headline, even though an earlier success and an
        // error are both present.
        assertEquals("正在备份…", backupHeadline(false, true, running = true, successAt = 1, error = "x"))
        // When not running and with no successAt, the headline says there is no successful backup,
        // and the error "x" does not replace it.
        assertEquals("尚无成功备份", backupHeadline(false, true, running = false, successAt = null, error = "x"))
    }
}
