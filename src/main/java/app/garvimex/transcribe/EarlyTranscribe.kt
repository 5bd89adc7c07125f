/*
 * Decides whether early transcription may run. deviceAllows reads battery capacity, charging state
 * and thermal status from system services. It passes them as plain values to shouldRun, which
 * applies the rules in a fixed order.
 */
package app.garvimex.transcribe

import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager

// 判断设备状态是否允许提前转写：需为实时模式且有待转写内容，
// 过热时不运行，未充电且电量低于 LOW_BATTERY 时不运行。
object EarlyTranscribe {
    const val LOW_BATTERY = 20

    fun deviceAllows(context: Context, realtime: Boolean, pendingMillis: Long): Boolean {
        val battery = context.getSystemService(BatteryManager::class.java)
        val power = context.getSystemService(PowerManager::class.java)
        return shouldRun(
            realtime,
            pendingMillis,
            battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            battery.isCharging,
            // THERMAL_STATUS_MODERATE = 2：中度及以上即视为过热。
            power.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE,
        )
    }

    fun shouldRun(realtime: Boolean, pendingMillis: Long, battery: Int, charging: Boolean, hot: Boolean): Boolean {
        if (!realtime) return false
        if (pendingMillis <= 0L) return false
        // Heat is checked before charging, so an overheated device is refused even while it
        // charges.
        if (hot) return false
        if (charging) return true
        // A negative capacity counts as allowed; otherwise a capacity of 19 gives false and 20
        // gives true.
        return battery < 0 || battery >= LOW_BATTERY
    }
}
