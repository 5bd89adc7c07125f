package app.garvimex.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 发一条本地测试通知，验证通知权限与渠道。
 */
class TestNotificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // goAsync keeps the broadcast alive after onReceive returns, until finish is called.
    val pending = goAsync()
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      try {
        // Uses the application context because work continues after onReceive returns.
        LocalNotifier(context.applicationContext, "todo-reminder-2")
          .send(
            "测试通知",
            "如果你看到这条，通知权限和渠道都正常。想更准点响，请在设置里允许“闹钟与提醒”和后台运行。",
            "garvimex://today?open=todos",
            PushTopic.TodoReminder,
          )
      } catch (_: Exception) {
        // 测试发送失败时静默结束
      } finally {
        // Runs on success or failure, so the pending broadcast is always released.
        pending.finish()
      }
    }
  }
}
