/*
 * Reminder settings: eveningAt defaults to 21 * 60 = 1260, and a null leadMinutes is allowed.
 */
package app.garvimex.digest

data class AppointmentReminders(
    val eveningBefore: Boolean = true,
    val eveningAt: Int = 21 * 60,
    val leadMinutes: Int? = 60,
)
