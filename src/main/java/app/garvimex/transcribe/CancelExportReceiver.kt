package app.garvimex.transcribe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.garvimex.AppGraph

/** The "取消" action of the export notification: cancels the export job it names. */
class CancelExportReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("app.garvimex.exportJob") ?: return
        if (AppGraph.isExportJobsReady) AppGraph.exportJobs.cancel(id)
    }
}
