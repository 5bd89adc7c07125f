/*
 * Reads battery level and charging state from the sticky battery broadcast and stores them, with
 * the current time, in event or battery rows through the DAO. event and inputSwitched both write
 * event rows, the second with a fixed type string. sampleBattery writes a battery-only row. Each
 * write reads the battery afresh.
 */
package app.garvimex.capture

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager

import app.garvimex.data.BatteryEntity
import app.garvimex.data.CaptureDao
import app.garvimex.data.EventEntity

/**
 * Engine ↔ store glue: battery reading from the sticky BATTERY_CHANGED broadcast
 * plus event and battery rows.
 */
class CaptureStore(val context: Context, val dao: CaptureDao) {
    val prefs: SharedPreferences = context.getSharedPreferences("capture", Context.MODE_PRIVATE)

    /** last battery level 0..100 and charging flag, from the sticky ACTION_BATTERY_CHANGED broadcast. */
    fun battery(): Pair<Int?, Boolean?> {
        // A null receiver registers nothing and only returns the sticky intent; if none exists,
        // both values come back null.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return null to null
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        // Integer percentage, e.g. raw 37 on scale 50 gives 74; a nonpositive scale or negative
        // level gives null.
        val level = if (scale > 0 && raw >= 0) raw * 100 / scale else null
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Only CHARGING and FULL count as charging; a missing status gives null rather than false.
        val charging = if (status < 0) null
        else status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return level to charging
    }

    suspend fun event(
        type: WatchdogEventType,
        detail: String? = null,
        gapStart: Long? = null,
        gapEnd: Long? = null,
    ) {
        val (lvl, chg) = battery()
        dao.event(
            EventEntity(
                at = System.currentTimeMillis(), type = type.name, detail = detail,
                batteryPercent = lvl, charging = chg, gapStart = gapStart, gapEnd = gapEnd,
            )
        )
    }

    suspend fun inputSwitched(detail: String) {
        val (lvl, chg) = battery()
        dao.event(
            EventEntity(
                at = System.currentTimeMillis(), type = "InputSwitched", detail = detail,
                batteryPercent = lvl, charging = chg,
            )
        )
    }

    /**
     * Either field may be null when no broadcast is available.
     */
    suspend fun sampleBattery() {
        val (lvl, chg) = battery()
        dao.battery(BatteryEntity(at = System.currentTimeMillis(), percent = lvl, charging = chg))
    }
}
