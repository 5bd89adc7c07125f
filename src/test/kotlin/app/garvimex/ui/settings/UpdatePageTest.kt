/*
 * Opens UpdatePage over a real UpdateEngine that has the installed version and a plain
 * UpdateRemote. It checks that the page first shows the installed version. It then checks that a
 * silent update check runs, recorded as lastCheck in the store, and leaves the check button in
 * place. NoPlatform answers every device call with a no-op or a fixed value. Because the work runs
 * on Dispatchers.Unconfined, the check starts on the calling thread without a separate dispatcher.
 */
package app.garvimex.ui.settings

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.garvimex.update.AndroidUpdateStore
import app.garvimex.update.UpdateEngine
import app.garvimex.update.UpdateInfo
import app.garvimex.update.UpdateManifest
import app.garvimex.update.UpdatePlatform
import app.garvimex.update.UpdateRemote
import app.garvimex.ui.composeHost
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdatePageTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    /** The device side is never reached: with no update source the check stops before it. */
    private object NoPlatform : UpdatePlatform {
        // Reports that installing is allowed, so any refusal cannot come from the platform.
        override fun canInstall() = true
        override suspend fun backup(progress: (String, Float) -> Unit) {}
        override fun verify(apk: File, manifest: UpdateManifest) {}
        override fun install(apk: File, rememberSession: (Int) -> Unit) {}
        override fun sessionExists(id: Int) = false
        override fun afterReplacement() {}
        // Returns false, so no update notification counts as shown.
        override fun notifyAvailable(info: UpdateInfo) = false
        override fun dismissNotification() {}
    }

    @Test fun opensOnTheInstalledVersionAndChecks() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val dir = File(context.cacheDir, "update")
        // The engine is given the version code 7 and the name 1.4.2, an APK path and a working
        // directory under the cache directory. It also gets a real store, a remote with no source,
        // NoPlatform and a no-op callback.
        val engine = UpdateEngine(
            7, "1.4.2", File(dir, "base.apk"), dir, CoroutineScope(Dispatchers.Unconfined),
            AndroidUpdateStore(context), UpdateRemote(), NoPlatform, {},
        )
        compose.setContent { UpdatePage(engine, 0.dp) }
        // The installed version name appears inside a longer line, so the match uses substring.
        compose.onNodeWithText("煜办 1.4.2", substring = true).assertExists()
        // With no update source the silent check fails and the page stays as it was; lastCheck shows it ran.
        compose.waitUntil(5_000) { AndroidUpdateStore(context).long("lastCheck") > 0 }
        compose.onNodeWithText("检查更新").assertExists()
    }
}
