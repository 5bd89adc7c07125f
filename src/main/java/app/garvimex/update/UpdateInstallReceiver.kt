package app.garvimex.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.garvimex.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the package installer's result for a session that [AndroidUpdatePlatform.install]
 * committed: a confirmation the user must give is posted as a notification; a final status goes
 * to the engine.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "app.garvimex.update.INSTALL_RESULT") return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            UpdateNotifications.confirmation(context, confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        UpdateNotifications.dismissConfirmation(context)
        val engine = (if (AppGraph.isUpdaterReady) AppGraph.updater else null) as? UpdateEngine ?: return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                engine.installResult(
                    session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1),
                    success = status == PackageInstaller.STATUS_SUCCESS,
                    cancelled = status == PackageInstaller.STATUS_FAILURE_ABORTED,
                    message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                    diagnosticStatus = status,
                )
            } finally {
                pending.finish()
            }
        }
    }
}
