package app.garvimex.capture

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * The setup steps that keep capture alive. Microphone, notifications and battery optimisation are
 * read from the system; the vendor steps can't be read, so they count as done (true) only once
 * the user marks them, and stay unknown (null) until then.
 */
class AndroidSetupGuide(private val context: Context) : SetupGuide {
    private val prefs = context.getSharedPreferences("setup", Context.MODE_PRIVATE)

    override fun items(): List<SetupItem> = listOf(
        SetupItem(
            "mic", "麦克风权限", "用来收音，只在有人说话时保存",
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        ),
        SetupItem("notify", "通知权限", "显示“正在聆听”和中断提醒", CaptureNotifications.permitted(context)),
        SetupItem(
            "battery", "忽略电池优化", "避免系统为省电把录音停掉",
            context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName),
        ),
        manual("autostart", "允许自启动", "被关掉后能自己重新启动"),
        manual("powerkeeper", "省电策略设为“无限制”", "小米最容易杀后台的一项"),
        manual("lock", "在最近任务里锁定", "多任务界面下拉应用卡片，出现小锁"),
    )

    private fun manual(key: String, title: String, description: String) =
        SetupItem(key, title, description, if (prefs.getBoolean(key, false)) true else null)

    override fun open(key: String) {
        val app = Uri.fromParts("package", context.packageName, null)
        val intent = when (key) {
            "notify" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            "battery" -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app)
            // Locking happens in the recents screen; there is no page to open.
            "lock" -> return
            else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app)
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    override fun markDone(key: String) {
        check(prefs.edit().putBoolean(key, true).commit())
    }
}
