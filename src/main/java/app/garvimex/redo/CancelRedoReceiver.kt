package app.garvimex.redo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.garvimex.AppGraph

/**
 * 重做进度通知上「取消」的接收器；extra [EXTRA_REDO_JOB] 是要取消的任务 id。
 */
class CancelRedoReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a job id, or before the app graph holds the service, there is nothing to cancel.
        val id = intent.getStringExtra(EXTRA_REDO_JOB) ?: return
        if (AppGraph.isRedoReady) AppGraph.redo.cancel(id)
    }
}
