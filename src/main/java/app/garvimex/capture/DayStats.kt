package app.garvimex.capture

import java.time.LocalDate

/** One day of self-measured capture numbers. */
data class DayStats(
    val date: LocalDate,
    val segmentCount: Int,
    val speechMillis: Long,
    val runningMillis: Long,
    val killedCount: Int,
    val recoveredCount: Int,
    val gapMillis: Long,
    val dischargePerHour: Float?,
    val storageBytes: Long,
    /** The app's own power use per hour, if known. */
    val appPowerPerHour: Float? = null,
)
