/*
 * Keeps appointment reminder settings in the digest preferences and exposes them as a state flow.
 * Values are clamped both on read and on write: the evening time is in minutes after midnight
 * within 0..1439, with a default of 21:00, and the lead time defaults to 60 minutes. A null lead
 * is stored as 0 and read back as null.
 */
package app.garvimex.digest

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidAppointmentSettings(context: Context) {
    private val prefs = context.getSharedPreferences("digest", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(AppointmentReminders(
        eveningBefore = prefs.getBoolean("appointmentEvening", true),
        eveningAt = prefs.getInt("appointmentEveningAt", 21 * 60).coerceIn(0, 23 * 60 + 59),
        leadMinutes = prefs.getInt("appointmentLead", 60).takeIf { it > 0 },
    ))
    val state: StateFlow<AppointmentReminders> = mutable.asStateFlow()

    fun set(value: AppointmentReminders) {
        val normalized = value.copy(
            eveningAt = value.eveningAt.coerceIn(0, 23 * 60 + 59),
            leadMinutes = value.leadMinutes?.coerceIn(1, 1440),
        )
        val saved = prefs.edit()
            .putBoolean("appointmentEvening", normalized.eveningBefore)
            .putInt("appointmentEveningAt", normalized.eveningAt)
            .putInt("appointmentLead", normalized.leadMinutes ?: 0)
            .commit()
        // The flow changes only after the commit succeeds.
        check(saved)
        mutable.value = normalized
    }
}
