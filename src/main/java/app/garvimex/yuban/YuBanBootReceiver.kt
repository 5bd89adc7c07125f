/*
 * Rebuilds reminder alarms after boot, an app update, or a clock or timezone change by running the
 * scheduler sync on an IO coroutine while the broadcast is held open.
 */
package app.garvimex.yuban

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 重启 / 升级 / 系统时间变动后重建提醒闹钟。
 */
class YuBanBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns at once, so the scheduler never runs for it.
        if (intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
            )
        ) {
            return
        }
        // goAsync keeps the broadcast alive after onReceive returns, and finish in the finally
        // block releases it even when sync throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                YuBanReminderScheduler.sync(context)
            } finally {
                pending.finish()
            }
        }
    }
}
