package app.garvimex.capture

import android.content.Context
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Process
import android.os.SystemClock
import app.garvimex.data.AppPowerEntity

/**
 * The app's own power model: a = 0.02 mAh per CPU second, b = 12.0 mA while the microphone is
 * open, c = 0.05 mAh per MB (1,000,000 bytes) sent or received. Coefficients are not calibrated.
 */
object AppPowerModel {
    private const val CPU_MAH_PER_SECOND = 0.02
    private const val MIC_MA = 12.0
    private const val NETWORK_MAH_PER_MB = 0.05
    private const val FALLBACK_CAPACITY_MAH = 4880.0
    private const val MIN_MILLIS = 30 * 60_000L

    /**
     * Battery percent per hour over [start, end): adjacent samples of one session and charge
     * epoch, both not charging, make a valid interval. Null under 30 minutes of such intervals.
     */
    fun perHour(samples: List<AppPowerEntity>, start: Long, end: Long): Float? {
        var percent = 0.0
        var millis = 0L
        samples.sortedWith(compareBy({ it.at }, { it.id })).zipWithNext().forEach { (a, b) ->
            val span = b.elapsedMs - a.elapsedMs
            if (a.session != b.session || a.chargeEpoch != b.chargeEpoch ||
                a.charging != false || b.charging != false ||
                a.at < start || b.at >= end || span <= 0
            ) return@forEach
            val mah = (b.cpuMs - a.cpuMs).coerceAtLeast(0) / 1000.0 * CPU_MAH_PER_SECOND +
                (b.micMs - a.micMs).coerceAtLeast(0) / 3_600_000.0 * MIC_MA +
                ((b.txBytes - a.txBytes) + (b.rxBytes - a.rxBytes)).coerceAtLeast(0) / 1_000_000.0 * NETWORK_MAH_PER_MB
            percent += mah / b.capacityMah * 100
            millis += span
        }
        return if (millis < MIN_MILLIS) null else (percent / (millis / 3_600_000.0)).toFloat()
    }

    /** The counters now. Capacity is the remaining charge over the level, else 4880 mAh. */
    fun sample(
        context: Context,
        session: String,
        micMs: Long,
        battery: Pair<Int?, Boolean?>,
        chargeEpoch: Long,
    ): AppPowerEntity {
        val uid = Process.myUid()
        val counter = context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) ?: 0
        val level = battery.first
        val capacity = if (counter > 0 && level != null && level > 0) counter / 1000.0 * 100 / level else FALLBACK_CAPACITY_MAH
        return AppPowerEntity(
            at = System.currentTimeMillis(),
            elapsedMs = SystemClock.elapsedRealtime(),
            session = session,
            cpuMs = Process.getElapsedCpuTime(),
            txBytes = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0),
            rxBytes = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0),
            micMs = micMs,
            charging = battery.second,
            chargeEpoch = chargeEpoch,
            capacityMah = capacity,
        )
    }
}
