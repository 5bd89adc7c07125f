/*
 * Cancels an import task from a notification broadcast, taking the task id from the intent action
 * and cancelling inside the app scope.
 */
package app.garvimex.importer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import kotlinx.coroutines.launch

/**
 * 导入转写通知上「取消」的接收器；intent 的 action 即要取消的任务 id。
 */
class CancelImportReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast pending until the finally block finishes it, even on an
        // early return or an exception.
        val pending = goAsync()
        val scope = (context.applicationContext as GarvimexApp).scope
        scope.launch {
            try {
                val importer = AppGraph.importer as AndroidAudioImporter
                val id = intent.action ?: return@launch
                importer.cancel(id)
            } finally {
                pending.finish()
            }
        }
    }
}
